/*
 * Reads one chat message from a JSON object into fields, with missing keys becoming empty strings
 * or false, and exposes the sender id, persona name and text.
 */
package com.brarono.steambroadcast.model;

import org.json.JSONObject;

public class ChatMessage {
    private String steamId;
    private String instanceId;
    private String persona_name;
    private boolean inGame;
    private String msg;

    public ChatMessage(JSONObject jsonObject) {
        steamId = jsonObject.optString("steamid");
        instanceId = jsonObject.optString("instance_id");
        persona_name = jsonObject.optString("persona_name");
        // optBoolean yields false when in_game is absent or cannot be read as a boolean.
        inGame = jsonObject.optBoolean("in_game");
        msg = jsonObject.optString("msg");
    }

    public String getSteamId() {
        return steamId;
    }

    public String getPersona() {
        return persona_name;
    }

    public String getMessage() {
        return msg;
    }
}
