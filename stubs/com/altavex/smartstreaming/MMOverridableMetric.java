package com.altavex.smartstreaming;

/*
 * Part of the SmartStreaming SDK stand-in (see MMSmartStreaming): a metric that the app may give itself.
 */
public enum MMOverridableMetric {
    ServerAddress
}
