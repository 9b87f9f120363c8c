package com.bitmovin.player.api.source;

/*
 * Part of the Bitmovin player stand-in (see com.bitmovin.player.api.Player): the kind of a source.
 */
public enum SourceType {
    Hls, Dash, Progressive, Smooth
}
