/*
 * Stand-in for Google Play services' analytics Tracker: each hit goes to the log with the screen
 * name it was sent under.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final String trackingId;
    private final Map<String, String> settings = new HashMap<String, String>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableExceptionReporting(boolean enable) {
        settings.put("exceptionReporting", String.valueOf(enable));
    }

    public void enableAdvertisingIdCollection(boolean enable) {
        settings.put("advertisingIdCollection", String.valueOf(enable));
    }

    public void enableAutoActivityTracking(boolean enable) {
        settings.put("autoActivityTracking", String.valueOf(enable));
    }

    public void setScreenName(String screenName) {
        settings.put("&cd", screenName);
    }

    /**
     * Only logs the hit, under the tag GoogleAnalytics, where the real Tracker sends it to Google
     * Analytics.
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("&cd", settings.get("&cd"));
        Log.i("GoogleAnalytics", trackingId + " hit " + hit);
    }
}
