/*
 * Two boxed bounds that stay null until filled, because the class never assigns them.
 */
package com.altavex.smartstreaming.ssai.harmonic;

/**
 * The stream time, in milliseconds, that an ad metadata answer covers.
 */
public class DataRange {
    private Long start;
    private Long end;

    public Long getStart() {
        return start;
    }

    public Long getEnd() {
        return end;
    }
}
