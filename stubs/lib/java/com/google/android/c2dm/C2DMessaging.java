// Stand-in for the C2DM client library (not served by the registries here; the push host is gone):
// only the members this app calls.
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class C2DMessaging {

    static final String PREFERENCE = "com.google.android.c2dm";
    static final String REGISTRATION_ID = "dm_registration";

    /** The saved registration id, or "" when the device is not registered. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(REGISTRATION_ID, "");
    }

    /**
     * Stands in for the push host: it answers at once with a REGISTRATION intent carrying a new
     * registration id, delivered to the app's receiver service.
     */
    public static void register(Context context, String senderId) {
        Intent registration = new Intent(C2DMBaseReceiver.REGISTRATION_CALLBACK_INTENT);
        registration.putExtra(C2DMBaseReceiver.EXTRA_REGISTRATION_ID,
                senderId + ":" + UUID.randomUUID().toString());
        C2DMBaseReceiver.runIntentInService(context, registration);
    }

    static void setRegistrationId(Context context, String registrationId) {
        prefs(context).edit().putString(REGISTRATION_ID, registrationId).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
    }
}
