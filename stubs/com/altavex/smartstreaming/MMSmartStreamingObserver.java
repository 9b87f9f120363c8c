package com.altavex.smartstreaming;

/*
 * Part of the SmartStreaming SDK stand-in (see MMSmartStreaming): told how a session start went.
 */
public interface MMSmartStreamingObserver {
    void sessionInitializationCompleted(Integer initCmdId, MMSmartStreamingInitializationStatus status, String description);
}
