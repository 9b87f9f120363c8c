package com.altavex.smartstreaming;

/*
 * Part of the SmartStreaming SDK stand-in (see MMSmartStreaming): how QBR steers the quality.
 */
public enum MMQBRMode {
    QBRModeDisabled, QBRModeEnabled
}
