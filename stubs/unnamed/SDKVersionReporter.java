package unnamed;

import com.altavex.smartstreaming.MMSmartStreaming;

/*
 * Part of the SmartStreaming SDK stand-in (see com.altavex.smartstreaming.MMSmartStreaming):
 * reports the version of the adaptor that uses the SDK.
 */
public class SDKVersionReporter {
    private static final SDKVersionReporter instance = new SDKVersionReporter();

    public static SDKVersionReporter getInstance() {
        return instance;
    }

    public void reportVersion(String version) {
        MMSmartStreaming.report("reportVersion", version);
    }
}
