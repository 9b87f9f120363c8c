package com.bitmovin.player.api.event;

import com.bitmovin.player.api.deficiency.PlayerErrorCode;
import com.bitmovin.player.api.media.video.quality.VideoQuality;

/*
 * Part of the Bitmovin player stand-in (see com.bitmovin.player.api.Player): the events of the
 * player. Times are in seconds.
 */
public class PlayerEvent {
    /**
     * Each event here is a plain class with no common supertype or timestamp, while in the
     * Bitmovin SDK every player event extends PlayerEvent and carries the time it was emitted.
     */
    public static class Ready {}

    public static class Playing {}

    public static class Paused {}

    public static class StallStarted {}

    public static class StallEnded {}

    public static class Seek {}

    public static class Seeked {}

    public static class AdManifestLoad {}

    public static class PlaybackFinished {}

    public static class Destroy {}

    public static class Inactive {}

    public static class RenderFirstFrame {}

    public static class VideoSizeChanged {}

    /** The player moves on to the next source of its playlist. */
    public static class PlaylistTransition {}

    public static class Play {
        private final double time;

        public Play(double time) {
            this.time = time;
        }

        public double getTime() {
            return time;
        }
    }

    public static class TimeChanged {
        private final double time;

        public TimeChanged(double time) {
            this.time = time;
        }

        public double getTime() {
            return time;
        }
    }

    public static class DroppedVideoFrames {
        private final int droppedFrames;

        public DroppedVideoFrames(int droppedFrames) {
            this.droppedFrames = droppedFrames;
        }

        public int getDroppedFrames() {
            return droppedFrames;
        }
    }

    public static class VideoPlaybackQualityChanged {
        private final VideoQuality newVideoQuality;

        public VideoPlaybackQualityChanged(VideoQuality newVideoQuality) {
            this.newVideoQuality = newVideoQuality;
        }

        public VideoQuality getNewVideoQuality() {
            return newVideoQuality;
        }
    }

    public static class Error {
        private final PlayerErrorCode code;
        private final String message;

        public Error(PlayerErrorCode code, String message) {
            this.code = code;
            this.message = message;
        }

        public PlayerErrorCode getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
