package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/*
 * Part of the SmartStreaming SDK stand-in (see com.altavex.smartstreaming.MMSmartStreaming): an
 * id made once for the app on this device and kept in its preferences.
 */
public class DeviceFingerprint {
    public static synchronized String getId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("altavex_device_fingerprint", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        return id;
    }
}
