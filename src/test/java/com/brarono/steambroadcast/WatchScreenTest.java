package com.brarono.steambroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.brarono.steambroadcast.activities.VideoViewActivity;
import com.brarono.steambroadcast.utils.Constants;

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
}
