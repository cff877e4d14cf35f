// Stand-in for Google Analytics' Tracker, a Google service whose package is not served here: send
// logs the hit and nothing more.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    /**
     * Only logs the hit, where the library's Tracker sends it to Google Analytics.
     */
    public void send(Map<String, String> params) {
        Log.i("Tracker", "hit " + params);
    }
}
