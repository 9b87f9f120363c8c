/*
 * A mutable record of one ad: the metadata fields arrive through setters or parsing, and the
 * plugin later attaches a name-keyed event map and updates the playback position. Getter names
 * differ from field names (getAdId reads id). The getters return the stored lists and map
 * themselves, so changes made through them change this record.
 */
package com.altavex.smartstreaming.ssai.harmonic;

import java.util.List;
import java.util.Map;

/**
 * One Harmonic ad: read by Gson from the ad metadata, then kept by the plugin with its tracking
 * events by name and how far playback is into it. Times are in milliseconds.
 */
public class MMHarmonicSSAIAdInfo {
    private String id;
    private Long startTime;
    private Long duration;
    /**
     * Kept as its own field; nothing here keeps it equal to startTime plus duration.
     */
    private Long endTime;
    private List<String> clickTracking;
    private List<TrackingEvent> trackingEvents;
    /**
     * Null until setTrackingEventMap is called; this class never builds it from trackingEvents.
     */
    private Map<String, TrackingEvent> trackingEventMap;
    /**
     * A primitive, so it starts at 0 instead of null, unlike the boxed times.
     */
    private long adCurrentPlaybackTime;

    public String getAdId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getAdStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getAdDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public Long getAdEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public List<String> getClickTracking() {
        return clickTracking;
    }

    public void setClickTracking(List<String> clickTracking) {
        this.clickTracking = clickTracking;
    }

    public List<TrackingEvent> getTrackingEvents() {
        return trackingEvents;
    }

    public Map<String, TrackingEvent> getTrackingEventMap() {
        return trackingEventMap;
    }

    public void setTrackingEventMap(Map<String, TrackingEvent> trackingEventMap) {
        this.trackingEventMap = trackingEventMap;
    }

    public long getAdCurrentPlaybackTime() {
        return adCurrentPlaybackTime;
    }

    public void setAdCurrentPlaybackTime(long adCurrentPlaybackTime) {
        this.adCurrentPlaybackTime = adCurrentPlaybackTime;
    }
}
