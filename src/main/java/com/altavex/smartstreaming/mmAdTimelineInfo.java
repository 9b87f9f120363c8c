/*
 * A lone counter of ads with no logic; callers set it directly.
 */
package com.altavex.smartstreaming;

/**
 * Where the ads of a stream stand on its timeline.
 */
public class mmAdTimelineInfo {
    public int totalAds;
}
