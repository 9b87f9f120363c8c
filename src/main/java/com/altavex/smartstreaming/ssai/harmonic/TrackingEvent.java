/*
 * Pairs an event name with its beacon URLs and a duration. Only event and signalingUrls have
 * setters, so duration stays null unless it is filled while parsing.
 */
package com.altavex.smartstreaming.ssai.harmonic;

import java.util.List;

/**
 * A tracking event of an ad (impression, start, quartiles, complete) and the beacon URLs that
 * are requested when it happens.
 */
public class TrackingEvent {
    private String event;
    private Long duration;
    private List<String> signalingUrls;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public Long getDuration() {
        return duration;
    }

    public List<String> getSignalingUrls() {
        // Returns the stored list itself, so callers share it with this event.
        return signalingUrls;
    }

    public void setSignalingUrls(List<String> signalingUrls) {
        this.signalingUrls = signalingUrls;
    }
}
