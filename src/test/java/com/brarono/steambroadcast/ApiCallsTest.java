/*
 * Exercises in one test the API calls and helpers that no activity uses: player lookup by name,
 * the app list, broadcast info, posting a chat message and reading it back through the chat view
 * URL, and, under Robolectric, the version number and the file helper.
 */
package com.brarono.steambroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brarono.steambroadcast.api.SteamAPI;
import com.brarono.steambroadcast.api.SteamWebAPI;
import com.brarono.steambroadcast.utils.Constants;
import com.brarono.steambroadcast.utils.Utils;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The calls that no screen makes, against the stand-in Steam server or under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiCallsTest {

    @Test
    public void callsThatNoScreenMakes() throws Exception {
        SteamWebAPI webApi = SteamWebAPI.retrofit.create(SteamWebAPI.class);
        SteamAPI api = SteamAPI.retrofit.create(SteamAPI.class);

        assertEquals(AppJobsTest.CAROL, new JSONObject(webApi.getPlayerByName(Constants.apiKey, "carol").execute().body().string())
                .getJSONObject("response").getString("steamid"));
        assertTrue(webApi.getAppList().execute().body().string().contains("\"name\":\"Dota 2\""));

        // The broadcast id is taken from the parsed manifest, so the info, post and chat calls
        // that follow all refer to the same broadcast.
        String mpd = api.getBroadcastMPD(null, AppJobsTest.ALICE, "0", "0").execute().body().string();
        String broadcastId = Utils.parseMPD(mpd).getBroadcastId();
        assertEquals(1234, new JSONObject(api.getBroadcastInfo(AppJobsTest.ALICE, broadcastId).execute().body().string())
                .getInt("viewer_count"));
        // The message posted here must show up in the text fetched from the chat view URL below.
        assertEquals(1, new JSONObject(api.postChatMessage(broadcastId, "hello from nowhere", "7").execute().body().string())
                .getInt("success"));
        String chat = Utils.parseChatInfo(api.getChatInfo(null, AppJobsTest.ALICE, broadcastId).execute().body().string())
                .getViewUrl().toString();
        // The \A delimiter matches only at the start of input, so next() returns the whole stream
        // as one token.
        assertTrue(new java.util.Scanner(new java.net.URL(chat).openStream()).useDelimiter("\\A").next().contains("hello from nowhere"));

        Application app = RuntimeEnvironment.getApplication();
        assertEquals("1.0", Utils.getVersionNumber(app));
        // makeFileWithName must place the file in a folder named steambro that exists as a
        // directory.
        File file = Utils.makeFileWithName("notes.txt");
        assertEquals("steambro", file.getParentFile().getName());
        assertTrue(file.getParentFile().isDirectory());
    }
}
