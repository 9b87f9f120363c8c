package com.bitmovin.player.api.buffer;

/*
 * Part of the Bitmovin player stand-in (see com.bitmovin.player.api.Player): which buffer level.
 */
public enum BufferType {
    ForwardDuration
}
