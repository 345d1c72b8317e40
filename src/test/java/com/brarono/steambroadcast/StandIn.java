package com.brarono.steambroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.brarono.steambroadcast.utils.Constants;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Test helpers for the stand-in Steam server that Maven starts (stubs/SteamServer.java), which
 * the surefire settings steam.community and steam.webapi point the app at.
 */
public final class StandIn {
    private StandIn() {
    }

    /** Runs the main looper, where the app's network answers arrive, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Sends the stand-in's sign-in form, as a person would in the sign-in screen's WebView. */
    public static HttpURLConnection sendSignInForm(String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Constants.communityUrl + "openid/login").openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, c.getResponseCode());
        return c;
    }

    /** Signs the account in at the stand-in and gives its login cookie. */
    public static String signIn(String account) throws Exception {
        return sendSignInForm("account=" + account + "&openid.return_to=http%3A%2F%2Fback%2F")
                .getHeaderField("Set-Cookie").split(";")[0];
    }

    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }
}
