package com.altavex.smartstreaming;

/*
 * Part of the SmartStreaming SDK stand-in (see MMSmartStreaming): the state of the player.
 */
public enum MMPlayerState {
    PLAYING, PAUSED, STOPPED
}
