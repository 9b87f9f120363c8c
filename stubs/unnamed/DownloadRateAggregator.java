package unnamed;

/*
 * Part of the SmartStreaming SDK stand-in (see com.altavex.smartstreaming.MMSmartStreaming): the
 * download rate over all the downloads added.
 */
public class DownloadRateAggregator {
    private long totalBytes = 0;
    private long totalMillis = 0;

    public synchronized void addDownload(long bytes, int millis) {
        if (bytes < 0 || millis <= 0) return;
        totalBytes += bytes;
        totalMillis += millis;
    }

    /** In bits per second; 0 before any download. */
    public synchronized long getDownloadRate() {
        return totalMillis == 0 ? 0 : totalBytes * 8 * 1000 / totalMillis;
    }
}
