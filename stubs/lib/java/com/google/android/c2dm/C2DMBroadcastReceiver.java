// Stand-in for the C2DM client library (not served by the registries here; the push host is gone):
// only the members this app calls.
package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the push host's RECEIVE and REGISTRATION intents to the app's receiver service. */
public class C2DMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        C2DMBaseReceiver.runIntentInService(context, intent);
        setResult(android.app.Activity.RESULT_OK, null, null);
    }
}
