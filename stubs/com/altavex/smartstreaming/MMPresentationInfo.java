package com.altavex.smartstreaming;

import java.util.ArrayList;
import java.util.List;

/*
 * Part of the SmartStreaming SDK stand-in (see MMSmartStreaming): what a stream offers. The
 * duration is in milliseconds, -1 for live.
 */
public class MMPresentationInfo {
    public boolean isLive;
    public long duration;
    public List<MMRepresentation> representations = new ArrayList<>();
}
