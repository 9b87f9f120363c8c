package com.bitmovin.player.api.media.video.quality;

/*
 * Part of the Bitmovin player stand-in (see com.bitmovin.player.api.Player): the quality id that the player suggests.
 */
public class VideoAdaptationData {
    private final String suggested;

    public VideoAdaptationData(String suggested) {
        this.suggested = suggested;
    }

    public String getSuggested() {
        return suggested;
    }
}
