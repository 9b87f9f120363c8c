package unnamed;

import com.altavex.smartstreaming.MMSmartStreaming;

/*
 * Part of the SmartStreaming SDK stand-in (see com.altavex.smartstreaming.MMSmartStreaming):
 * reports an item held back until its session started.
 */
public class PendingItemHandler {
    public static void handle(Object item) {
        MMSmartStreaming.report("handle", item);
    }
}
