package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.altavex.smartstreaming.MMSmartStreaming;

import java.util.ArrayList;

/*
 * Part of the SmartStreaming SDK stand-in (see com.altavex.smartstreaming.MMSmartStreaming): once
 * the app has the location permissions, the device's location is reported at the interval that
 * the SDK asks for.
 */
public class LocationTracker {
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final LocationTracker instance = new LocationTracker();
    private LocationManager locationManager;

    public static LocationTracker getInstance() {
        return instance;
    }

    public void init(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        MMSmartStreaming.report("init", context.getPackageName());
    }

    /** Starts location updates every interval seconds, where the permissions are granted. */
    public void startUpdates(Context context, Integer interval) {
        MMSmartStreaming.report("startUpdates", interval);
        if (context == null || interval == null || locationManager == null || !getMissingPermissions(context).isEmpty()) return;
        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, interval * 1000L, 0f,
                    location -> MMSmartStreaming.report("reportLocation", location.getLatitude(), location.getLongitude()),
                    Looper.getMainLooper());
        } catch (RuntimeException e) {
            ErrorLog.log(MMSmartStreaming.TAG, "no location updates", e);
        }
    }

    /** The location permissions that the app has not been granted. */
    public static ArrayList<String> getMissingPermissions(Context context) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        return missing;
    }
}
