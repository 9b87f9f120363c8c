/*
 * Getters return the stored range and break list themselves. Both fields are null until filled,
 * because the class never assigns them.
 */
package com.altavex.smartstreaming.ssai.harmonic;

import java.util.List;

/**
 * The ad metadata answer of the Harmonic ad server, read by Gson: the ad breaks of the data
 * range that it covers.
 */
public class HarmonicSSAIResponse {
    private DataRange dataRange;
    private List<AdBreak> adBreaks;

    public DataRange getDataRange() {
        return dataRange;
    }

    public List<AdBreak> getAdBreaks() {
        return adBreaks;
    }
}
