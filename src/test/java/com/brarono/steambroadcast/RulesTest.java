package com.brarono.steambroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.app.Application;

import com.brarono.steambroadcast.adapters.UserListAdapter;
import com.brarono.steambroadcast.db.DbHelper;
import com.brarono.steambroadcast.model.Broadcaster;
import com.brarono.steambroadcast.model.SteamUser;
import com.brarono.steambroadcast.utils.AsyncNetworkRequest;
import com.brarono.steambroadcast.utils.Constants;
import com.brarono.steambroadcast.utils.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    static SteamUser user(String name, int state, String gameId, int visibility) throws Exception {
        return new SteamUser(new JSONObject().put("personaname", name).put("personastate", state)
                .put("gameid", gameId).put("communityvisibilitystate", visibility));
    }

    @Test
    public void onlineAndWatchableDifferForFriendsAndFollowers() throws Exception {
        // a friend needs persona state 1 or 2 and a game
        assertTrue(user("a", 1, "570", 3).isOnline(true));
        assertFalse(user("a", 1, "", 3).isOnline(true));
        assertFalse(user("a", 0, "570", 3).isOnline(true));
        // a followed user: state 0 with a game, or state 1 or 2 with or without one
        assertTrue(user("a", 0, "570", 3).isOnline(false));
        assertFalse(user("a", 0, "", 3).isOnline(false));
        assertTrue(user("a", 2, "", 3).isOnline(false));
        assertFalse(user("a", 3, "570", 3).isOnline(false));
        // watchable needs a community visibility of at least 2
        assertTrue(user("a", 1, "570", 2).isWatchable(true));
        assertFalse(user("a", 1, "570", 1).isWatchable(true));
        assertFalse(user("a", 0, "", 3).isWatchable(false));
    }

    @Test
    public void userListSectionsSkipEmptyOnesAndSortByName() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        UserListAdapter adapter = new UserListAdapter(activity, new ArrayList<>(), false);
        adapter.setItems(new ArrayList<>(List.of(user("zed", 1, "", 3), user("Off", 0, "", 3),
                user("amy", 2, "", 3), user("Bea", 1, "", 3))));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            rows.add(item instanceof Header ? "#" + ((Header) item).getTitle() : ((SteamUser) item).getUserName());
        }
        assertEquals(List.of("#ONLINE", "amy", "Bea", "zed", "#OFFLINE", "Off"), rows);

        adapter.setItems(new ArrayList<SteamUser>());
        assertEquals(0, adapter.getCount());
    }

    @Test
    public void followersNeedANonZeroNumericIdAndKeepTheirName() {
        Application app = RuntimeEnvironment.getApplication();
        DbHelper db = DbHelper.getInstance(app);
        db.insertFollower(null, "none");
        db.insertFollower("", "empty");
        db.insertFollower("00", "zero");
        assertEquals(0, db.getFollowers().size());
        assertThrows(NumberFormatException.class, () -> db.insertFollower("abc", "letters"));

        db.insertFollower("42", "Zed");
        db.insertFollower("42", "Zoe");
        assertEquals(1, db.getFollowers().size());
        assertEquals("Zoe", db.getFollower("42").getUserName());
        db.deleteFollower("42");
        assertNull(db.getFollower("42"));
    }

    @Test
    public void failedRequestReportsItsStatus() throws Exception {
        final String[] failure = new String[1];
        AsyncNetworkRequest.AsyncNetworkRequestCallback callback = new AsyncNetworkRequest.AsyncNetworkRequestCallback() {
            @Override
            public void onProcess(String responseBody) {
            }

            @Override
            public void onSuccess(String url, int statusCode, String responseBody) {
                failure[0] = "success";
            }

            @Override
            public void onFailure(String url, int statusCode, String responseBody) {
                failure[0] = statusCode + ": " + responseBody;
            }
        };
        AsyncNetworkRequest request = new AsyncNetworkRequest();
        request.setFeedLoaderCallback(callback);
        request.execute(Constants.communityUrl + "no such page");
        StandIn.waitFor(() -> failure[0] != null);
        assertEquals("404: java.lang.Exception: 404 encountered loading page", failure[0]);

        // A URL that is not a legal URI fails with no status instead of ending the task.
        failure[0] = null;
        AsyncNetworkRequest invalid = new AsyncNetworkRequest();
        invalid.setFeedLoaderCallback(callback);
        invalid.execute(Constants.communityUrl + "search?q=a|b");
        StandIn.waitFor(() -> failure[0] != null);
        assertTrue(failure[0].startsWith("0: java.lang.IllegalArgumentException"));
    }

    @Test
    public void broadcasterReadsACard() {
        Element card = Jsoup.parse("<div class=\"Broadcast_Card\"><a href=\"https://host/broadcast/watch/42/\">"
                + "<img class=\"apphub_CardContentPreviewImage\" src=\"https://host/p.png\"></a>"
                + "<div class=\"apphub_CardContentTitle\">Game</div>"
                + "<div class=\"apphub_CardContentAuthorName\"><a href=\"https://host/id/x\">Name</a></div>"
                + "<div class=\"apphub_CardContentViewers\">1 viewer</div></div>").select(".Broadcast_Card").first();
        Broadcaster broadcaster = new Broadcaster(card);
        assertEquals("42", broadcaster.getUserId());
        assertEquals("Name", broadcaster.getSteamName());
        assertEquals("Game", broadcaster.getSteamGame());
        assertEquals("", broadcaster.getStreamTitle());
        assertEquals("1", broadcaster.getStreamViewerCount());
        assertEquals("https://host/p.png", broadcaster.getStreamPreviewUrl());

        card.select("img").remove();
        assertThrows(NullPointerException.class, () -> new Broadcaster(card));
    }
}
