package com.altavex.smartstreaming;

import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*
 * Part of the SmartStreaming SDK stand-in (see MMSmartStreaming): the asset a session plays.
 * From JSON, each key is a field's name; customKVPs is an object of strings.
 */
public class MMAVAssetInformation {
    public URL assetURL;
    public URL metafileURL;
    public String assetID;
    public String assetName;
    public String videoId;
    public MMQBRMode qbrMode = MMQBRMode.QBRModeDisabled;
    public Map<String, String> customKVPs = new HashMap<>();

    public MMAVAssetInformation(URL assetURL, String assetID, String assetName) {
        this.assetURL = assetURL;
        this.assetID = assetID;
        this.assetName = assetName;
    }

    public MMAVAssetInformation(JSONObject json) throws MalformedURLException {
        if (json == null) return;
        assetURL = url(json.optString("assetURL", null));
        metafileURL = url(json.optString("metafileURL", null));
        assetID = json.optString("assetID", null);
        assetName = json.optString("assetName", null);
        videoId = json.optString("videoId", null);
        qbrMode = MMQBRMode.valueOf(json.optString("qbrMode", qbrMode.name()));
        JSONObject kvps = json.optJSONObject("customKVPs");
        if (kvps == null) return;
        for (Iterator<String> keys = kvps.keys(); keys.hasNext(); ) {
            String key = keys.next();
            customKVPs.put(key, kvps.isNull(key) ? null : kvps.optString(key));
        }
    }

    private static URL url(String text) throws MalformedURLException {
        return text == null ? null : new URL(text);
    }
}
