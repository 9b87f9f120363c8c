package unnamed;

/*
 * Part of the SmartStreaming SDK stand-in (see com.altavex.smartstreaming.MMSmartStreaming): the
 * quality the player loads chunks at.
 */
public class PlayerChunkInfo {
    public Integer bitrate;
    public Integer width;
    public Integer height;
    public String codec;
    public Float frameRate;
}
