package com.bitmovin.player.api.media.video.quality;

/*
 * Part of the Bitmovin player stand-in (see com.bitmovin.player.api.Player): one video quality; the bitrate in bits per second.
 */
public class VideoQuality {
    private final String id;
    private final int bitrate;
    private final int width;
    private final int height;
    private final String codec;
    private final float frameRate;

    public VideoQuality(String id, int bitrate, int width, int height, String codec, float frameRate) {
        this.id = id;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.codec = codec;
        this.frameRate = frameRate;
    }

    public String getId() {
        return id;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getCodec() {
        return codec;
    }

    public float getFrameRate() {
        return frameRate;
    }
}
