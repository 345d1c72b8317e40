/*
 * Lazily builds one analytics tracker for the application and hands the same instance to every
 * caller, so screens reach it through the Application object.
 */
package com.brarono.steambroadcast;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application; it hands every screen the same analytics tracker.
 */
public class SteamBroadcast extends Application {
    private static final String TRACKING_ID = "YOUR_ANALYTICS_TRACKING_ID";
    private Tracker mTracker;

    /**
     * Synchronized so that two threads asking at once can't each build a tracker.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
        }
        return mTracker;
    }
}
