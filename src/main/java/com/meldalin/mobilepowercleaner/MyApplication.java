/*
 * Creates the shared Tracker lazily on first request; synchronized, so two threads asking at once
 * can't create two.
 */
package com.meldalin.mobilepowercleaner;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * Holds the one analytics Tracker that the screens report to.
 */
public class MyApplication extends Application {

    private Tracker mTracker;

    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = new Tracker();
        }
        return mTracker;
    }
}
