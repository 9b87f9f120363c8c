/*
 * Each callback receives the record of the ad concerned. Because all of them are default no-ops,
 * an implementer overrides only the ones it needs.
 */
package com.altavex.smartstreaming.ssai.harmonic;

/**
 * Told of each tracked event of a Harmonic ad. Every method does nothing unless overridden.
 */
public interface MMHarmonicSSAIEventListeners {
    default void onAdImpression(MMHarmonicSSAIAdInfo adInfo) {}

    default void onAdStarted(MMHarmonicSSAIAdInfo adInfo) {}

    default void onAdFirstQuartile(MMHarmonicSSAIAdInfo adInfo) {}

    default void onAdMidpoint(MMHarmonicSSAIAdInfo adInfo) {}

    default void onAdThirdQuartile(MMHarmonicSSAIAdInfo adInfo) {}

    default void onAdComplete(MMHarmonicSSAIAdInfo adInfo) {}
}
