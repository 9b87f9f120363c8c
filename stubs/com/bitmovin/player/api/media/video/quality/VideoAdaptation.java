package com.bitmovin.player.api.media.video.quality;

/*
 * Part of the Bitmovin player stand-in (see com.bitmovin.player.api.Player): picks the id of the video quality to load next.
 */
public interface VideoAdaptation {
    String onVideoAdaptation(VideoAdaptationData data);
}
