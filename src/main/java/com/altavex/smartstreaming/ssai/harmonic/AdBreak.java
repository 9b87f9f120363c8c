/*
 * getAds returns the stored list itself. The class never assigns that list, so it is null until
 * filled.
 */
package com.altavex.smartstreaming.ssai.harmonic;

import java.util.List;

/**
 * One ad break of the ad metadata: the ads played in it.
 */
public class AdBreak {
    private List<MMHarmonicSSAIAdInfo> ads;

    public List<MMHarmonicSSAIAdInfo> getAds() {
        return ads;
    }
}
