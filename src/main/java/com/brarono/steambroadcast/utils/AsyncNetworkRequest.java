/*
 * Fetches one URL's body on a background thread with jsoup and reports the outcome to a single
 * callback. doInBackground strips whitespace from the URL, requests it with caching disabled and
 * HTTP errors passed through, then follows a 307 Location header or the first matching meta
 * refresh that names a URL, storing the final URL, status and body in fields. onProcess gets the
 * body on the worker thread, then onPostExecute calls onSuccess or onFailure on the main thread.
 * Set the callback before calling execute, since the worker reads it.
 */
package com.brarono.steambroadcast.utils;

import android.os.AsyncTask;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * AsyncTask implementation for requesting data from the network
 */
public class AsyncNetworkRequest extends AsyncTask<String, String, Boolean> {
    /**
     * Connect and read timeout in milliseconds (12 seconds), applied to the first request and to
     * the 307 follow-up.
     */
    private static final int SOCKET_TIMEOUT = 12000;
    private AsyncNetworkRequestCallback mCallback;
    private String stringUrl;
    private int statusCode;
    private String mResponseBody;

    @Override
    protected Boolean doInBackground(String... data) {
        stringUrl = data[0];
        stringUrl = stringUrl.replaceAll("\\s+","");

        try {
            // Inside the try, so an invalid URL's IllegalArgumentException reaches onFailure.
            URI uri = URI.create(stringUrl);
            Connection.Response res = Jsoup.connect(stringUrl)
                    .userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.4 " +
                            "(KHTML, like Gecko) Chrome/22.0.1229.94 Safari/537.4")
                    .header("Cache-Control", "no-cache, no-store, must-revalidate")
                    .header("Pragma", "no-cache")
                    .followRedirects(true)
                    .ignoreContentType(true)
                    .ignoreHttpErrors(true)
                    .timeout(SOCKET_TIMEOUT)
                    .execute();
            statusCode = res.statusCode();
            // Only 200 and 307 continue; every other status, such as a 404 or 500 let through by
            // ignoreHttpErrors, throws into the catch, so onFailure receives that status code and
            // the exception text.
            switch (statusCode) {
                case 200: {
                    Elements metaRefresh = res.parse().select("html head meta[http-equiv=refresh]");
                    for (Element refresh : metaRefresh) {
                        // The pattern must match the whole content: "5; url=/next" captures
                        // "/next" in group 1, while a bare "5" matches with a null group and ends
                        // the scan without a second fetch.
                        Matcher m = Pattern.compile("(?si)\\d+;\\s*url=(.+)|\\d+")
                                .matcher(refresh.attr("content"));
                        if (m.matches()) {
                            if (m.group(1) != null) {
                                // meta refresh found, use it instead
                                URI finalUri = uri.resolve(m.group(1));
                                res = Jsoup.connect(finalUri.toString()).execute();
                                break;
                            }
                            break;
                        }
                    }
                    break;
                }
                case 307: {
                    String newUrl = res.header("Location");
                    if (newUrl != null && !newUrl.isEmpty()) {
                        res = Jsoup.connect(newUrl).timeout(SOCKET_TIMEOUT).execute();
                    }
                    break;
                }
                default: {
                    throw new Exception(statusCode + " encountered loading page");
                }
            }
            // Reports the URL actually loaded after any redirect or refresh, rather than the one
            // passed in.
            stringUrl = res.url().toString();
            mResponseBody = res.body();
            if (mCallback != null) {
                // Runs on the worker thread, so the callback may do heavy parsing here but must
                // not touch views.
                mCallback.onProcess(mResponseBody);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the body field carries the exception text for onFailure; statusCode stays
            // 0 if no response arrived.
            mResponseBody = e.toString();
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (mCallback != null) {
            // A true result always comes with a non-null URL here, so the branch follows the
            // doInBackground result.
            if (result && stringUrl != null) {
                mCallback.onSuccess(stringUrl, statusCode, mResponseBody);
            } else {
                mCallback.onFailure(stringUrl, statusCode, mResponseBody);
            }
        }
    }

    public interface AsyncNetworkRequestCallback {
        void onProcess(String responseBody);
        void onSuccess(String url, int statusCode, String responseBody);
        void onFailure(String url, int statusCode, String responseBody);
    }

    /**
     * ADD A CALLBACK
     * @param callback the callback to add
     */
    public void setFeedLoaderCallback(AsyncNetworkRequestCallback callback) {
        // Replaces any earlier callback; with a null callback the task runs without reporting.
        mCallback = callback;
    }
}
