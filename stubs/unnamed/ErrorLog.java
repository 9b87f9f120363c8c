package unnamed;

/*
 * Part of the SmartStreaming SDK stand-in (see com.altavex.smartstreaming.MMSmartStreaming): its
 * error logger, writing to the Android log.
 */
public class ErrorLog {
    public static void log(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void log(String tag, String msg, Exception e) {
        android.util.Log.e(tag, msg, e);
    }
}
