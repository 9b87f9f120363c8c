package com.altavex.smartstreaming;

/*
 * Part of the SmartStreaming SDK stand-in (see MMSmartStreaming): a chunk of a track.
 */
public class MMChunkInformation {
    public Integer trackIdx;
    public Integer sequence;
    public Integer bitrate;
}
