package com.altavex.smartstreaming;

/*
 * Part of the SmartStreaming SDK stand-in (see MMSmartStreaming): the kind of an ad.
 */
public enum MMAdType {
    AD_LINEAR
}
