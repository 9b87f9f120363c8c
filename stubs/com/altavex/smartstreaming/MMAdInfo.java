package com.altavex.smartstreaming;

/*
 * Part of the SmartStreaming SDK stand-in (see MMSmartStreaming): an ad as reported.
 */
public class MMAdInfo {
    public String adClient;
    public MMAdType adType;
    public String adID;
    public Long adDuration;
    public String adServer;
    public String adPosition;
    public boolean ssai;

    public void setSSAI(boolean ssai) {
        this.ssai = ssai;
    }
}
