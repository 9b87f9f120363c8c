package com.bitmovin.player.api.media;

/*
 * Part of the Bitmovin player stand-in (see com.bitmovin.player.api.Player): the media of a buffer.
 */
public enum MediaType {
    Video
}
