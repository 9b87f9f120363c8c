package com.altavex.qubit.ep;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;

/*
 * Part of the SmartStreaming SDK stand-in (see com.altavex.smartstreaming.MMSmartStreaming): the
 * content a session plays. Its JSON form has a key for each field that is set.
 */
public class ContentMetadata {
    public String assetId;
    public String assetName;
    public String videoId;
    public String contentType;
    public String videoType;
    public String drmProtection;
    public String seriesTitle;
    public String season;
    public String genre;
    public String episodeNumber;

    public JSONObject getJSONObject() {
        JSONObject json = new JSONObject();
        try {
            for (Field field : ContentMetadata.class.getFields()) {
                json.putOpt(field.getName(), field.get(this));
            }
        } catch (IllegalAccessException | JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /** The metadata that the JSON holds; none for a null JSON. */
    public ContentMetadata getContentMetadata(JSONObject json) {
        ContentMetadata metadata = new ContentMetadata();
        if (json == null) return metadata;
        try {
            for (Field field : ContentMetadata.class.getFields()) {
                field.set(metadata, json.optString(field.getName(), null));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return metadata;
    }
}
