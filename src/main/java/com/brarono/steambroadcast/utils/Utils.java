/*
 * Collects static helpers for playback and login. Three parse methods turn a JSON response string
 * into a model object, or null on malformed JSON. The media-source methods build an adaptive DASH
 * source, either directly or on a background thread with the result posted to the main thread. The
 * login methods write and read three keys in the default shared preferences, and the rest create a
 * file path under an external-storage folder or read the app's version name.
 */
package com.brarono.steambroadcast.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import com.brarono.steambroadcast.model.ChatInfo;
import com.brarono.steambroadcast.model.ChatMessage;
import com.brarono.steambroadcast.model.MPD;

import java.io.File;

import net.protyposis.android.mediaplayer.MediaSource;
import net.protyposis.android.mediaplayer.dash.AdaptationLogic;
import net.protyposis.android.mediaplayer.dash.DashSource;
import net.protyposis.android.mediaplayer.dash.SimpleRateBasedAdaptationLogic;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    public static MPD parseMPD(String response) {
        // Returns null when the string is not a JSON object, so callers must check the result;
        // missing keys still produce an MPD with empty fields.
        MPD result = null;
        try {
            JSONObject object = new JSONObject(response);
            result = new MPD(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static ChatInfo parseChatInfo(String response) {
        // Same null-on-malformed contract as parseMPD, returning a ChatInfo whose absent keys are
        // empty strings.
        ChatInfo result = null;
        try {
            JSONObject object = new JSONObject(response);
            result = new ChatInfo(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static ChatMessage parseChatMessage(String response) {
        ChatMessage result = null;
        try {
            JSONObject object = new JSONObject(response);
            result = new ChatMessage(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static MediaSource uriToMediaSource(Context context, Uri uri) {
        // strip scheme if present
        Uri cleanUri = uri;
        if (uri.toString().startsWith("dash://")) {
            cleanUri = Uri.parse(uri.toString().substring("dash://".length()));
        }
        // adaptive logic
        AdaptationLogic logic = new SimpleRateBasedAdaptationLogic();
        // build source
        return new DashSource(context, cleanUri, logic);
    }

    public static void uriToMediaSourceAsync(final Context context, final Uri uri, final MediaSourceAsyncCallbackHandler callback) {
        // Runs the build on AsyncTask's default serial executor, so concurrent requests queue
        // behind each other and behind other AsyncTask work on that executor.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                MediaSource result = null;
                Exception exception = null;
                // Catching Exception also covers runtime failures from the source constructor, so
                // exactly one callback method is invoked per call.
                try {
                    result = uriToMediaSource(context, uri);
                } catch (Exception e) {
                    exception = e;
                }
                final MediaSource finalResult = result;
                final Exception finalException = exception;
                // Posting through a handler on the main looper makes both callback methods run on
                // the main thread.
                Handler mainHandler = new Handler(context.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalException != null) {
                            callback.onException(finalException);
                        } else {
                            callback.onMediaSourceLoaded(finalResult);
                        }
                    }
                });
            }
        });
    }

    /**
     * Uses the application context, so no activity is retained. A null argument leaves the stored
     * value for that key untouched rather than clearing it, and commit writes synchronously,
     * blocking the caller until the write finishes.
     */
    public static void saveLoginData(Context context, String openid, String cookies, String steamAccountURL) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();
        if (openid != null) {
            editor.putString("openid", openid);
        }
        if (cookies != null) {
            editor.putString("cookies", cookies);
        }
        if (steamAccountURL != null) {
            editor.putString("steamaccounturl", steamAccountURL);
        }
        editor.commit();
    }

    public static String getSteamOpenID(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("openid", null);
    }

    public static String getSteamLoginCookies(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored "cookies" value is used as a URL: the method returns the WebView cookie
        // store's current cookies for that URL, not the saved string, and returns null when
        // nothing was saved.
        String cookieUrl = pref.getString("cookies", null);
        if (cookieUrl != null) {
            CookieManager cookieManager = CookieManager.getInstance();
            return cookieManager.getCookie(cookieUrl);
        }
        return null;
    }

    public static String getSteamAccountURL(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("steamaccounturl", null);
    }

    /**
     * Create a file in the "steambro" directory on external storage
     *
     * @param name
     *            of file to create
     * @return file or null if unsuccessful
     */
    public static File makeFileWithName(String name) {
        File file = null;
        try {
            // The folder is created if needed and the mkdirs result is ignored; the returned File
            // is only a path object, and no file is created on disk. Null comes back only if
            // building the path throws.
            String cacheDirectoryPath = Environment.getExternalStorageDirectory() + File.separator + "steambro";
            File concreteCacheDirectory = new File(cacheDirectoryPath);
            concreteCacheDirectory.mkdirs();
            file = new File(concreteCacheDirectory, name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    public static String getVersionNumber(Context context) {
        // Falls back to "Unknown" only when the package lookup fails; a package without a version
        // name yields null instead.
        String version = "Unknown";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Callback for uriToMediaSourceAsync; exactly one of its methods is called per request, on the
     * main thread.
     */
    public interface MediaSourceAsyncCallbackHandler {
        void onMediaSourceLoaded(MediaSource mediaSource);
        void onException(Exception e);
    }
}
