package unnamed;

/*
 * Part of the SmartStreaming SDK stand-in (see com.altavex.smartstreaming.MMSmartStreaming): its
 * logger, writing to the Android log.
 */
public class Log {
    public static void debug(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void warn(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }
}
