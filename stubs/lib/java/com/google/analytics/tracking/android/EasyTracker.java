// Stand-in for Google Analytics v3 (not served by the registries here): only the members this app calls.
// Hits are kept in this process only; nothing is sent anywhere.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker extends Tracker {

    private static EasyTracker instance;

    private EasyTracker(Context context) {
        super(readTrackingId(context));
    }

    /** The tracking id comes from the ga_trackingId string resource, when the app has one. */
    private static String readTrackingId(Context context) {
        int id = context.getResources().getIdentifier("ga_trackingId", "string", context.getPackageName());
        return id != 0 ? context.getString(id) : null;
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker(context.getApplicationContext());
        }
        return instance;
    }

    /** Sends an app view named after the activity. */
    public void activityStart(Activity activity) {
        set("&cd", activity.getClass().getName());
        send(MapBuilder.createAppView().build());
    }

    public void activityStop(Activity activity) {
    }
}
