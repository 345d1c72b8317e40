/*
 * Drives whole user journeys under Robolectric: launching MainActivity and checking its three
 * tabs, the Featured grid and its column count, the Following and Friends lists with their section
 * headers and empty texts, signing in through SteamLogInActivity, and following from
 * VideoViewActivity. Screens that wait on the network are polled with StandIn.waitFor conditions
 * rather than fixed sleeps, and the followers table is emptied after each test.
 * signedInFriendsTab, rows, text and dialogTitle are shared helpers the tests compose.
 */
package com.brarono.steambroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brarono.steambroadcast.activities.MainActivity;
import com.brarono.steambroadcast.activities.SteamLogInActivity;
import com.brarono.steambroadcast.activities.VideoViewActivity;
import com.brarono.steambroadcast.db.DbHelper;
import com.brarono.steambroadcast.fragments.FeaturedFragment;
import com.brarono.steambroadcast.fragments.FollowerFragment;
import com.brarono.steambroadcast.fragments.FriendFragment;
import com.brarono.steambroadcast.holders.BroadcastCellHolder;
import com.brarono.steambroadcast.model.SteamUser;
import com.brarono.steambroadcast.utils.Constants;
import com.brarono.steambroadcast.utils.Header;
import com.brarono.steambroadcast.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs that start from MainActivity, against the stand-in Steam server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * Steam IDs of the users the tests expect in the server's data; ApiCallsTest uses them too.
     */
    static final String ALICE = "76561198000000001";
    static final String BOB = "76561198000000002";
    static final String CAROL = "76561198000000003";
    static final String DAVE = "76561198000000004";
    static final String ERIN = "76561198000000005";
    static final String FRANK = "76561198000000006";

    /**
     * The test application, used for DbHelper and for login storage.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void forgetFollowers() {
        // Runs after every test so followers inserted by one test don't show up in the next one's
        // Following tab.
        for (SteamUser user : DbHelper.getInstance(app).getFollowers()) {
            DbHelper.getInstance(app).deleteFollower(user.getSteamID());
        }
    }

    @Test
    public void startShowsThreeTabsFeaturedFirst() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Featured", pager.getAdapter().getPageTitle(0));
        assertEquals("Following", pager.getAdapter().getPageTitle(1));
        assertEquals("Friends", pager.getAdapter().getPageTitle(2));
        // Featured is both the current page and the one marked visible to the user when the screen
        // opens.
        assertEquals(0, pager.getCurrentItem());
        assertTrue(StandIn.fragment(activity, FeaturedFragment.class).getUserVisibleHint());
    }

    @Test
    public void featuredListsLiveBroadcastsAndOpensOne() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = StandIn.fragment(activity, FeaturedFragment.class).getView().findViewById(R.id.list_view);
        // Waits for two adapter items and at least one laid-out child, since the holder lookups
        // below need bound views.
        StandIn.waitFor(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() > 0);
        // At the default screen size the grid has one column.
        assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());

        BroadcastCellHolder alice = (BroadcastCellHolder) list.findViewHolderForAdapterPosition(0);
        assertEquals("Alice - Ranked grind", alice.steamNameTV.getText().toString());
        assertEquals("Dota 2", alice.steamGameTV.getText().toString());
        assertEquals("1234", alice.streamViewerCountTV.getText().toString());
        // The cell's top bar is hidden inside the list.
        assertEquals(View.GONE, alice.topBar.getVisibility());
        // Bob's cell may not be laid out yet, so the list scrolls to it and waits for its holder.
        list.scrollToPosition(1);
        StandIn.waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        BroadcastCellHolder bob = (BroadcastCellHolder) list.findViewHolderForAdapterPosition(1);
        assertEquals("bob", bob.steamNameTV.getText().toString());
        assertEquals("1", bob.streamViewerCountTV.getText().toString());

        // Clicking a cell opens the watch screen with the user's id, plain name and game, and the
        // first Tracker log entry must name view_featured.
        alice.container.performClick();
        Intent watch = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), watch.getComponent().getClassName());
        assertEquals(ALICE, watch.getStringExtra("userId"));
        assertEquals("Alice", watch.getStringExtra("userName"));
        assertEquals("Dota 2", watch.getStringExtra("streamGame"));
        assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.contains("view_featured"));
    }

    @Test
    @Config(qualifiers = "w1440dp-h900dp")
    public void featuredHasTwoColumnsWiderThan1080Pixels() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = StandIn.fragment(activity, FeaturedFragment.class).getView().findViewById(R.id.list_view);
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void featuredFailureToasts() throws Exception {
        String community = Constants.communityUrl;
        // Pointing the shared static community URL at a missing path makes the broadcaster load
        // fail; finally restores the previous URL so later tests are unaffected.
        Constants.communityUrl = community + "missing/";
        try {
            Robolectric.setupActivity(MainActivity.class);
            // Waits for the latest toast, not just any toast, to carry the failure text.
            StandIn.waitFor(() -> "Failed to load broadcasters".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            Constants.communityUrl = community;
        }
    }

    @Test
    public void followingShowsSectionsAndEmptyTexts() throws Exception {
        MainActivity empty = Robolectric.setupActivity(MainActivity.class);
        assertEquals("You are not currently following anyone.", text(empty, FollowerFragment.class, R.id.empty_friends_text));

        // Every follower is stored with the same name, while the expected rows show Alice, bob and
        // the others.
        for (String id : new String[]{ALICE, BOB, CAROL, DAVE, ERIN}) {
            DbHelper.getInstance(app).insertFollower(id, "name");
        }
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // Eight rows: three section headers and the five followers, grouped as streaming online,
        // online with the stream disabled, then offline.
        assertEquals(List.of("ONLINE", "Alice", "bob", "dave", "ONLINE - stream disabled", "Carol", "OFFLINE", "Erin"),
                rows(activity, FollowerFragment.class, 8));
        assertEquals("None of your followed broadcasts are currently online. Check back later!",
                text(activity, FollowerFragment.class, R.id.empty_friends_text));
    }

    @Test
    public void friendsSignedOutOffersSignIn() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        // The fragment is awaited because the third page is created only once the pager moves near
        // it.
        StandIn.waitFor(() -> StandIn.fragment(activity, FriendFragment.class) != null);
        assertEquals("Must be logged in to access Steam friends. Please sign in through steam.",
                text(activity, FriendFragment.class, R.id.empty_friends_text));
        View signIn = StandIn.fragment(activity, FriendFragment.class).getView().findViewById(R.id.friends_log_in_btn);
        assertEquals(View.VISIBLE, signIn.getVisibility());
        signIn.performClick();
        assertEquals(SteamLogInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void friendsSignedInListsFriends() throws Exception {
        ActivityController<MainActivity> controller = signedInFriendsTab();
        MainActivity activity = controller.get();
        // Seven rows, three headers plus four friends; unlike the Following list, bob is absent.
        assertEquals(List.of("ONLINE", "Alice", "dave", "ONLINE - stream disabled", "Carol", "OFFLINE", "Erin"),
                rows(activity, FriendFragment.class, 7));
        assertEquals("No friends currently broadcasting. Check back later!", text(activity, FriendFragment.class, R.id.empty_friends_text));
        assertEquals(View.GONE, StandIn.fragment(activity, FriendFragment.class).getView().findViewById(R.id.friends_log_in_btn).getVisibility());

        // The 2.5 s refresh stops while the screen is paused and starts again on resume.
        FriendFragment friends = StandIn.fragment(activity, FriendFragment.class);
        // The timer field is read by reflection: not null while refreshing, null after a pause.
        Field timer = FriendFragment.class.getDeclaredField("friendsListTimer");
        timer.setAccessible(true);
        StandIn.waitFor(() -> timer.get(friends) != null);
        // The pause is checked at once, while the timer after resume is awaited.
        controller.pause();
        assertNull(timer.get(friends));
        controller.resume();
        StandIn.waitFor(() -> timer.get(friends) != null);
    }

    @Test
    public void userRowsOpenTheWatchScreenOrSayWhyNot() throws Exception {
        MainActivity activity = signedInFriendsTab().get();
        rows(activity, FriendFragment.class, 7);
        ListView list = StandIn.fragment(activity, FriendFragment.class).getView().findViewById(R.id.follower_list);

        // Row 0 is the ONLINE header, so row 1 is Alice; the cookies extra must match the
        // community cookie set in signedInFriendsTab.
        list.getAdapter().getView(1, null, list).performClick();
        Intent watch = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), watch.getComponent().getClassName());
        assertEquals(ALICE, watch.getStringExtra("userId"));
        assertEquals("Alice", watch.getStringExtra("userName"));
        assertEquals("Dota 2", watch.getStringExtra("streamGame"));
        assertEquals(CookieManager.getInstance().getCookie(Constants.communityUrl), watch.getStringExtra("cookies"));

        // Row 4 is Carol under the stream-disabled header and row 6 is Erin under OFFLINE; each
        // click shows a dialog whose title says why she can't be watched.
        list.getAdapter().getView(4, null, list).performClick();
        assertEquals("Stream disabled", dialogTitle());
        list.getAdapter().getView(6, null, list).performClick();
        assertEquals("User offline", dialogTitle());
    }

    @Test
    public void signInSavesTheSteamIdAndACancelSavesNothing() throws Exception {
        SteamLogInActivity cancelled = Robolectric.setupActivity(SteamLogInActivity.class);
        WebView cancelledView = (WebView) shadowOf(cancelled).getContentView();
        String login = shadowOf(cancelledView).getLastLoadedUrl();
        // The return_to sent to Steam is read back from the loaded login URL, so the test replays
        // exactly what the activity asked for.
        assertTrue(login.startsWith(Constants.communityUrl + "openid/login?"));
        String returnTo = android.net.Uri.parse(login).getQueryParameter("openid.return_to");
        // The Location header of the reply is the redirect back to the return URL, which the
        // WebView client must intercept.
        String back = StandIn.sendSignInForm("cancel=1&openid.return_to=" + returnTo).getHeaderField("Location");
        assertTrue(shadowOf(cancelledView).getWebViewClient().shouldOverrideUrlLoading(cancelledView, back));
        assertTrue(cancelled.isFinishing());
        // A cancelled sign-in finishes the activity but leaves no Steam ID saved.
        assertNull(Utils.getSteamOpenID(app));

        SteamLogInActivity activity = Robolectric.setupActivity(SteamLogInActivity.class);
        WebView webView = (WebView) shadowOf(activity).getContentView();
        back = StandIn.sendSignInForm("account=Frank&openid.return_to=" + returnTo).getHeaderField("Location");
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, back));
        assertTrue(activity.isFinishing());
        // Signing in as Frank saves his id and a profile URL built from it.
        assertEquals(FRANK, Utils.getSteamOpenID(app));
        assertEquals(Constants.communityUrl + "profiles/" + FRANK, Utils.getSteamAccountURL(app));
    }

    @Test
    public void followFromTheWatchScreenThenTheFollowingTab() throws Exception {
        // Built without a cookies extra, as for a signed-out viewer.
        VideoViewActivity watch = Robolectric.buildActivity(VideoViewActivity.class, new Intent(app, VideoViewActivity.class)
                .putExtra("userId", ALICE).putExtra("userName", "Alice").putExtra("streamGame", "Dota 2")).setup().get();
        // The first click stores Alice under the name from the extras and swaps the icon to
        // btn_following.
        watch.findViewById(R.id.fave).performClick();
        assertEquals("Alice", DbHelper.getInstance(app).getFollower(ALICE).getUserName());
        assertEquals(R.drawable.btn_following,
                shadowOf(((android.widget.ImageButton) watch.findViewById(R.id.fave)).getDrawable()).getCreatedFromResId());

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // Two rows: the ONLINE header and Alice.
        assertEquals(List.of("ONLINE", "Alice"), rows(activity, FollowerFragment.class, 2));

        // A second click on the same button removes the follower.
        watch.findViewById(R.id.fave).performClick();
        assertNull(DbHelper.getInstance(app).getFollower(ALICE));
    }

    /**
     * Signs in as Frank both ways the app reads it, a community cookie and saved login data, then
     * opens the Friends tab; the controller is returned so tests can pause and resume.
     */
    private ActivityController<MainActivity> signedInFriendsTab() throws Exception {
        CookieManager.getInstance().setCookie(Constants.communityUrl, StandIn.signIn("Frank"));
        Utils.saveLoginData(app, FRANK, Constants.communityUrl, Constants.communityUrl + "profiles/" + FRANK);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        StandIn.waitFor(() -> StandIn.fragment(activity, FriendFragment.class) != null);
        return controller;
    }

    /** Waits for the tab's list to hold the given number of rows, and gives their texts. */
    private static List<String> rows(MainActivity activity, Class<? extends Fragment> tab, int count) throws Exception {
        // The fragment is awaited first, then the row count, before any row is read.
        StandIn.waitFor(() -> StandIn.fragment(activity, tab) != null);
        ListView list = StandIn.fragment(activity, tab).getView().findViewById(R.id.follower_list);
        StandIn.waitFor(() -> list.getAdapter().getCount() == count);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Header rows give their title and all other rows are read as SteamUser names.
            rows.add(item instanceof Header ? ((Header) item).getTitle() : ((SteamUser) item).getUserName());
        }
        return rows;
    }

    /**
     * Reads the text of the view with the given id inside the tab's fragment, which must already
     * exist.
     */
    private static String text(MainActivity activity, Class<? extends Fragment> tab, int id) {
        return ((TextView) StandIn.fragment(activity, tab).getView().findViewById(id)).getText().toString();
    }

    /**
     * Fails unless the latest dialog is still showing, then reads its title through the appcompat
     * alert title id.
     */
    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }
}
