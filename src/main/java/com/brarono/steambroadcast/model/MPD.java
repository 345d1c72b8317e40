/*
 * Holds the stream locations and identifiers from one JSON response: a DASH manifest URL and an
 * HLS URL, each turned into a Uri when requested, plus broadcast id and viewer token strings.
 */
package com.brarono.steambroadcast.model;

import android.net.Uri;

import org.json.JSONObject;

public class MPD {
    private String broadcastId;
    private String viewerToken;
    private String url;
    private String hlsUrl;

    public MPD(JSONObject jsonObject) {
        broadcastId = jsonObject.optString("broadcastid");
        viewerToken = jsonObject.optString("viewertoken");
        url = jsonObject.optString("url");
        hlsUrl = jsonObject.optString("hls_url");
    }

    public String getBroadcastId() {
        return broadcastId;
    }

    public String getViewerToken() {
        return viewerToken;
    }

    public Uri getMpdUri() {
        return Uri.parse(url);
    }

    public Uri getHlsUri() {
        return Uri.parse(hlsUrl);
    }
}
