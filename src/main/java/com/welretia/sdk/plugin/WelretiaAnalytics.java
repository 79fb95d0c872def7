/*
 * A lazily created singleton whose event method only writes a log line, so the line's text is the
 * whole recorded event.
 */
package com.welretia.sdk.plugin;

import android.util.Log;

import java.util.Map;

/**
 * Records analytics events. This module has no analytics service, so each event's name and
 * parameters are written to android.util.Log under TAG.
 */
public class WelretiaAnalytics {
    public static final String TAG = "WelretiaAnalytics";
    private static WelretiaAnalytics instance;

    public static WelretiaAnalytics getInstance() {
        if (instance == null) {
            instance = new WelretiaAnalytics();
        }
        return instance;
    }

    public void event(String name, Map<?, ?> params) {
        // The message is the name, a space, then params.toString(): a one-entry HashMap gives
        // "name {key=value}", and null params gives "name null".
        Log.i(TAG, name + " " + params);
    }
}
