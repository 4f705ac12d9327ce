/*
 * Stand-in for Google Analytics' EasyTracker, which no registry serves: nothing is sent anywhere,
 * activity starts and stops are only logged.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {
    static final String TAG = "EasyTracker";
    private static EasyTracker instance;

    /**
     * The context is ignored here, while the real EasyTracker uses it to load its configuration.
     */
    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void activityStart(Activity activity) {
        Log.i(TAG, "start " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        Log.i(TAG, "stop " + activity.getClass().getSimpleName());
    }
}
