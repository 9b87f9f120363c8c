package com.altavex.smartstreaming;

/*
 * Part of the SmartStreaming SDK stand-in (see MMSmartStreaming): who registers, with which
 * player.
 */
public class MMRegistrationInformation {
    public String customerID;
    public String component;
    public String playerName;
    public String playerBrand;
    public String playerModel;
    public String playerVersion;
    public String subscriberID;
    public String subscriberType;
    public String subscriberTag;
    public String domainName;
    public boolean doHash;
}
