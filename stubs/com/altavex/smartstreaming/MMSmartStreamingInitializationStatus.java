package com.altavex.smartstreaming;

/*
 * Part of the SmartStreaming SDK stand-in (see MMSmartStreaming): how a session start went.
 */
public enum MMSmartStreamingInitializationStatus {
    Success, Failure
}
