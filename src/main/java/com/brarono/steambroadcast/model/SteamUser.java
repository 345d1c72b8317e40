/*
 * Models a user profile, built either from a JSON object of profile fields or from a stored row
 * holding only id and name. Its main logic decides availability: isOnline combines persona state
 * with the presence of a game id, using a stricter rule for friends, and isWatchable also requires
 * a community visibility state of at least 2. The other getters return the stored values, with a
 * placeholder in place of an empty game description.
 */
package com.brarono.steambroadcast.model;

import android.database.Cursor;

import com.brarono.steambroadcast.db.FollowerTable;

import org.json.JSONObject;

public class SteamUser {
    private String steamID;
    private String userName;
    private String profileURL;
    private String avatarSmallURL;
    private String avatarMedURL;
    private String avatarLrgURL;
    private long lastlogoffTS;
    private long accountCreatedTS;
    private int personaState;
    private int personaStateFlags;
    private int communityVisibilityState;
    private int profileState;
    private String gameExtraInfo;
    private String gameID;

    public SteamUser(JSONObject user) {
        // The opt* getters return defaults for missing keys instead of throwing; a null object
        // makes the first call throw, and the catch then leaves all fields at their Java defaults.
        try {
            steamID = user.optString("steamid");
            userName = user.optString("personaname");
            communityVisibilityState = user.optInt("communityvisibilitystate");
            profileState = user.optInt("profilestate");
            lastlogoffTS = user.optLong("lastlogoff");
            profileURL = user.optString("profileurl");
            avatarSmallURL = user.optString("avatar");
            avatarMedURL = user.optString("avatarmedium");
            avatarLrgURL = user.optString("avatarfull");
            // Numeric fields default to 0 when their key is absent, so a missing personastate
            // reads as state 0 in isOnline.
            personaState = user.optInt("personastate");
            personaStateFlags = user.optInt("personastateflags");
            accountCreatedTS = user.optLong("timecreated");
            gameExtraInfo = user.optString("gameextrainfo");
            gameID = user.optString("gameid");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The id comes from the "_id" column and the name from the "name" column, and all other fields
     * keep defaults. Such a user has persona state 0 and a null game id, so it is never online or
     * watchable.
     */
    public SteamUser(Cursor cursor) {
        steamID = cursor.getString(cursor.getColumnIndexOrThrow(FollowerTable.KEY_ID));
        userName = cursor.getString(cursor.getColumnIndexOrThrow(FollowerTable.KEY_NAME));
    }

    public String getSteamID() {
        return steamID;
    }

    public String getUserName() {
        return userName;
    }

    public String getProfileURL() {
        return profileURL;
    }

    public String getAvatarSmallURL() {
        return avatarSmallURL;
    }

    public String getAvatarMedURL() {
        return avatarMedURL;
    }

    public String getAvatarLrgURL() {
        return avatarLrgURL;
    }

    public long getLastlogoffTS() {
        return lastlogoffTS;
    }

    public long getAccountCreatedTS() {
        return accountCreatedTS;
    }

    public int getPersonaState() {
        return personaState;
    }

    public int getPersonaStateFlags() {
        return personaStateFlags;
    }

    public int getCommunityVisibilityState() {
        return communityVisibilityState;
    }

    public int getProfileState() {
        return profileState;
    }

    public String getGameExtraInfo() {
        // optString stores an empty string for a missing key, so profiles without the key also
        // return "<hidden>"; a cursor-built user holds null here and gets the same result.
        return gameExtraInfo != null && !gameExtraInfo.isEmpty() ? gameExtraInfo : "<hidden>";
    }

    public String getGameID() {
        return gameID;
    }

    /**
     * Worked cases: with persona state 1 and no game id, a friend is offline but a non-friend is
     * online; with state 0 and game id "730", a non-friend is online but a friend is not; state 3
     * is offline for both whatever the game id.
     */
    public boolean isOnline(boolean friend) {
        boolean online = true;
        if (friend) {
            // friends count as online only with persona state 1 or 2 and a game id
            if ((getPersonaState() != 1 && getPersonaState() != 2)
                    || (getGameID() == null || gameID.isEmpty())) {
                online = false;
            }
        } else {
            // others: persona state 0 needs a game id, otherwise persona state must be 1 or 2
            if (getPersonaState() == 0) {
                if (getGameID() == null || gameID.isEmpty()) {
                    online = false;
                }
            } else if (getPersonaState() != 1 && getPersonaState() != 2) {
                online = false;
            }
        }
        return online;
    }

    public boolean isWatchable(boolean friend) {
        // Example: an online user with visibility state 3 is watchable, while one with 1 or the
        // default 0 is not.
        return isOnline(friend)
                && getCommunityVisibilityState() >= 2;
    }
}
