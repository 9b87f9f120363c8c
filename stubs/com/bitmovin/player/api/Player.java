package com.bitmovin.player.api;

import com.bitmovin.player.api.buffer.BufferType;
import com.bitmovin.player.api.event.EventListener;
import com.bitmovin.player.api.media.MediaType;
import com.bitmovin.player.api.media.video.quality.VideoQuality;
import com.bitmovin.player.api.source.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Stand-in for the Bitmovin player, which no registry here serves. It plays nothing: it holds the
 * state that the app sets and the adaptor reads, and emit() calls the listeners registered with
 * on() for the event's class, as the player does when something happens. Times and durations are
 * in seconds.
 */
public class Player {
    private final Map<Class<?>, List<EventListener<?>>> listeners = new HashMap<>();
    private final PlayerConfig config = new PlayerConfig();
    private final Buffer buffer = new Buffer();
    public Source source;
    public boolean live;
    public boolean playing;
    public boolean paused;
    public double duration;
    public double currentTime;
    public double playbackTimeOffsetToAbsoluteTime;
    public List<VideoQuality> availableVideoQualities = new ArrayList<>();
    public VideoQuality playbackVideoData;

    public synchronized <E> void on(Class<E> eventClass, EventListener<? super E> listener) {
        listeners.computeIfAbsent(eventClass, c -> new ArrayList<>()).add(listener);
    }

    public synchronized <E> void off(Class<E> eventClass, EventListener<? super E> listener) {
        List<EventListener<?>> registered = listeners.get(eventClass);
        if (registered != null) registered.remove(listener);
    }

    /** Tells the listeners registered for the event's class, in the order they were added. */
    @SuppressWarnings("unchecked")
    public <E> void emit(E event) {
        List<EventListener<?>> registered;
        synchronized (this) {
            registered = new ArrayList<>(listeners.getOrDefault(event.getClass(), new ArrayList<>()));
        }
        for (EventListener<?> listener : registered) {
            ((EventListener<E>) listener).onEvent(event);
        }
    }

    public PlayerConfig getConfig() {
        return config;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public Source getSource() {
        return source;
    }

    public boolean isLive() {
        return live;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isPaused() {
        return paused;
    }

    public double getDuration() {
        return duration;
    }

    public double getCurrentTime() {
        return currentTime;
    }

    public double getPlaybackTimeOffsetToAbsoluteTime() {
        return playbackTimeOffsetToAbsoluteTime;
    }

    public List<VideoQuality> getAvailableVideoQualities() {
        return availableVideoQualities;
    }

    public VideoQuality getPlaybackVideoData() {
        return playbackVideoData;
    }

    public static class PlayerConfig {
        private final PlaybackConfig playbackConfig = new PlaybackConfig();

        public PlaybackConfig getPlaybackConfig() {
            return playbackConfig;
        }
    }

    public static class PlaybackConfig {
        public boolean autoplayEnabled;

        public boolean isAutoplayEnabled() {
            return autoplayEnabled;
        }
    }

    /** The forward video buffer, the only one that the adaptor reads. */
    public static class Buffer {
        public final BufferLevel forwardVideo = new BufferLevel();

        /**
         * Both arguments are ignored and the forward video level is always returned, unlike the
         * Bitmovin player, which gives the level of the buffer type and media that are asked for.
         */
        public BufferLevel getLevel(BufferType type, MediaType media) {
            return forwardVideo;
        }
    }

    public static class BufferLevel {
        public double targetLevel;

        public double getTargetLevel() {
            return targetLevel;
        }
    }
}
