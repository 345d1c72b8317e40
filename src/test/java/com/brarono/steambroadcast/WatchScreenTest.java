package com.brarono.steambroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brarono.steambroadcast.activities.VideoViewActivity;
import com.brarono.steambroadcast.api.SteamAPI;
import com.brarono.steambroadcast.utils.Constants;
import com.brarono.steambroadcast.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import net.protyposis.android.mediaplayer.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The watch screen, against the stand-in Steam server.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchScreenTest {

    static VideoViewActivity watch(String userId, String userName, String cookies) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoViewActivity.class)
                .putExtra("userId", userId).putExtra("userName", userName).putExtra("streamGame", "Dota 2")
                .putExtra("cookies", cookies);
        return Robolectric.buildActivity(VideoViewActivity.class, intent).setup().get();
    }

    /** The video view stands where the card's preview image stood. */
    static VideoView videoView(VideoViewActivity activity) {
        return (VideoView) ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(1);
    }

    @Test
    public void liveBroadcastPlaysWithItsViewerCount() throws Exception {
        VideoViewActivity activity = watch(AppJobsTest.ALICE, "Alice", null);
        StandIn.waitFor(() -> videoView(activity).isPlaying());
        StandIn.waitFor(() -> "1234".equals(((TextView) activity.findViewById(R.id.stream_viewers)).getText().toString()));
        assertEquals("Alice", ((TextView) activity.findViewById(R.id.steam_name)).getText().toString());
    }

    @Test
    public void noLiveBroadcastIsUnavailable() throws Exception {
        VideoViewActivity activity = watch(AppJobsTest.DAVE, "dave", null);
        StandIn.waitFor(() -> "This broadcast is unavailable".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(videoView(activity).isPlaying());
    }

    @Test
    public void shareFullScreenAndBack() {
        VideoViewActivity activity = watch(AppJobsTest.ALICE, "Alice", null);

        activity.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Constants.communityUrl + "broadcast/watch/" + AppJobsTest.ALICE, share.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        activity.findViewById(R.id.fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }

    /** Posts a line to Alice's chat, then opens her broadcast and waits for that line to show. */
    static VideoViewActivity aliceWithChat(String cookies) throws Exception {
        SteamAPI api = SteamAPI.retrofit.create(SteamAPI.class);
        String broadcastId = Utils.parseMPD(api.getBroadcastMPD(null, AppJobsTest.ALICE, "0", "0")
                .execute().body().string()).getBroadcastId();
        api.postChatMessage(broadcastId, "first!", "1").execute();
        VideoViewActivity activity = watch(AppJobsTest.ALICE, "Alice", cookies);
        StandIn.waitFor(() -> chat(activity).contains("Guest: first!"));
        return activity;
    }

    @Test
    public void chatShowsPostedLinesAndASentMessage() throws Exception {
        VideoViewActivity activity = aliceWithChat(StandIn.signIn("Frank"));
        ((EditText) activity.findViewById(R.id.chat_input)).setText("good game");
        activity.findViewById(R.id.chat_send).performClick();
        StandIn.waitFor(() -> chat(activity).contains("Frank: good game"));
        assertEquals("", ((EditText) activity.findViewById(R.id.chat_input)).getText().toString());
    }

    @Test
    public void emptyChatTextIsNotSent() throws Exception {
        VideoViewActivity activity = aliceWithChat(null);
        activity.findViewById(R.id.chat_send).performClick();
        ((EditText) activity.findViewById(R.id.chat_input)).setText("hi");
        activity.findViewById(R.id.chat_send).performClick();
        // signed out, the stand-in refuses the one text that is sent
        StandIn.waitFor(() -> ShadowToast.shownToastCount() > 0);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Message not sent: sign in through Steam to chat", ShadowToast.getTextOfLatestToast());
    }

    /** The chat's lines as persona: message. */
    static List<String> chat(VideoViewActivity activity) {
        ListView list = activity.findViewById(R.id.chat_list);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            lines.add(((TextView) row.findViewById(R.id.chat_persona)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.chat_message)).getText());
        }
        return lines;
    }
}
