// Stand-in for the Fabric/Crashlytics crash kit (not served by the registries here): only the members this app calls.
// Nothing is reported outside the process.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    private static String userIdentifier;
    private static String userEmail;

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void setUserEmail(String email) {
        userEmail = email;
    }

    /** Logs the non-fatal exception locally, with the user it was set for. */
    public static void logException(Throwable throwable) {
        Log.w(TAG, "Non-fatal exception (user " + userIdentifier + ")", throwable);
    }
}
