/*
 * Wraps a chat session description read from a JSON object, copying seven string fields at
 * construction and exposing them through getters.
 */
package com.brarono.steambroadcast.model;

import android.net.Uri;

import org.json.JSONObject;

public class ChatInfo {
    private String chatId;
    private String viewUrl;
    private String viewUrlTemplate;
    private String webApiHost;
    private String webApiHostSecure;
    private String token;
    private String personaName;

    public ChatInfo(JSONObject jsonObject) {
        // optString returns an empty string for absent keys, so every field is non-null even when
        // the JSON lacks it.
        chatId = jsonObject.optString("chat_id");
        viewUrl = jsonObject.optString("view_url");
        viewUrlTemplate = jsonObject.optString("view_url_template");
        webApiHost = jsonObject.optString("webapi_host");
        webApiHostSecure = jsonObject.optString("webapi_host_secure");
        token= jsonObject.optString("token");
        personaName = jsonObject.optString("persona_name");
    }

    public String getChatId() {
        return chatId;
    }

    public Uri getViewUrl() {
        // Parses on each call; an absent view_url yields a Uri built from the empty string rather
        // than null.
        return Uri.parse(viewUrl);
    }

    public String getViewUrlTemplate() {
        return viewUrlTemplate;
    }

    public String getWebApiHost() {
        return webApiHost;
    }

    public String getWebApiHostSecure() {
        return webApiHostSecure;
    }

    public String getToken() {
        return token;
    }

    public String getPersonaName() {
        return personaName;
    }
}
