package com.altavex.smartstreaming;

/*
 * Part of the SmartStreaming SDK stand-in (see MMSmartStreaming): one quality of a stream.
 */
public class MMRepresentation {
    public Integer trackId;
    public Integer bitrate;
    public Integer width;
    public Integer height;
    public String codecIdentifier;
    public Double fps;

    public MMRepresentation(Integer trackId, Integer bitrate, Integer width, Integer height, String codecIdentifier, Double fps) {
        this.trackId = trackId;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.codecIdentifier = codecIdentifier;
        this.fps = fps;
    }
}
