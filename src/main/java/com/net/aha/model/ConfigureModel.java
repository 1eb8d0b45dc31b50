/*
 * Holds the end point and API key from the "config" object; either is null when its key is absent,
 * because null is passed to optString as the fallback.
 */
package com.net.aha.model;

import org.json.JSONObject;

public class ConfigureModel {
    private final String urlEndPoint;
    private final String apiKey;

    public ConfigureModel(JSONObject json) {
        urlEndPoint = json.optString("url_endpoint", null);
        apiKey = json.optString("api_key", null);
    }

    public String getUrlEndPoint() {
        return urlEndPoint;
    }

    public String getApiKey() {
        return apiKey;
    }
}
