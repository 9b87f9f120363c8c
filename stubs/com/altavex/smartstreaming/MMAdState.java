package com.altavex.smartstreaming;

/*
 * Part of the SmartStreaming SDK stand-in (see MMSmartStreaming): the state of an ad.
 */
public enum MMAdState {
    AD_IMPRESSION, AD_STARTED, AD_FIRST_QUARTILE, AD_MIDPOINT, AD_THIRD_QUARTILE, AD_COMPLETED, AD_PAUSED, AD_RESUMED
}
