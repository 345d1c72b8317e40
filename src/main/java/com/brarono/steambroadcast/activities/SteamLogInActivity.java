/*
 * Runs Steam's OpenID sign-in inside a full-screen WebView, catches the redirect to RETURN_URL,
 * stores the Steam ID taken from the claimed id, and closes itself whether the sign-in succeeded
 * or was cancelled.
 */
package com.brarono.steambroadcast.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brarono.steambroadcast.utils.Constants;
import com.brarono.steambroadcast.utils.Utils;

/**
 * Signs in through Steam's OpenID page in a WebView. Steam sends the WebView back to RETURN_URL
 * with the claimed id, whose last segment is the user's Steam ID.
 */
public class SteamLogInActivity extends AppCompatActivity {

    private static final String REALM = "https://steambroadcast.brarono.com";
    private static final String RETURN_URL = REALM + "/signin";
    private static final String OPENID_SPEC = "http://specs.openid.net/auth/2.0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Pages other than the return redirect load in the WebView as usual; returning
                // true below keeps the redirect itself from loading.
                if (!url.startsWith(RETURN_URL)) {
                    return false;
                }
                // A cancelled sign-in comes back without a claimed id and saves nothing.
                String claimedId = Uri.parse(url).getQueryParameter("openid.claimed_id");
                if (claimedId != null) {
                    // For a claimed id whose path ends in 76561198000000006, that last segment is
                    // saved as the Steam ID, and the profile URL is built from it.
                    String steamId = Uri.parse(claimedId).getLastPathSegment();
                    Utils.saveLoginData(SteamLogInActivity.this, steamId, Constants.communityUrl,
                            Constants.communityUrl + "profiles/" + steamId);
                }
                finish();
                return true;
            }
        });

        // Both claimed_id and identity are identifier_select, which in OpenID 2.0 lets the
        // provider pick the identity, namely whichever account the user signs in with;
        // checkid_setup lets the provider show its login page.
        webView.loadUrl(Uri.parse(Constants.communityUrl + "openid/login").buildUpon()
                .appendQueryParameter("openid.ns", OPENID_SPEC)
                .appendQueryParameter("openid.mode", "checkid_setup")
                .appendQueryParameter("openid.claimed_id", OPENID_SPEC + "/identifier_select")
                .appendQueryParameter("openid.identity", OPENID_SPEC + "/identifier_select")
                .appendQueryParameter("openid.realm", REALM)
                .appendQueryParameter("openid.return_to", RETURN_URL)
                .build().toString());
    }
}
