// Stand-in for the C2DM client library (not served by the registries here; the push host is gone):
// only the members this app calls.
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import java.io.IOException;

/** Base of the app's service that handles the intents of the push host. */
public abstract class C2DMBaseReceiver extends IntentService {

    static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
    static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    public C2DMBaseReceiver(String senderId) {
        super(senderId);
    }

    protected abstract void onMessage(Context context, Intent intent);

    public abstract void onError(Context context, String errorId);

    public void onRegistered(Context context, String registrationId) throws IOException {
    }

    public void onUnregistered(Context context) {
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (REGISTRATION_CALLBACK_INTENT.equals(intent.getAction())) {
            handleRegistration(intent);
        } else if (C2DM_INTENT.equals(intent.getAction())) {
            onMessage(this, intent);
        }
    }

    private void handleRegistration(Intent intent) {
        String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
        String error = intent.getStringExtra(EXTRA_ERROR);
        if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
            C2DMessaging.setRegistrationId(this, "");
            onUnregistered(this);
        } else if (error != null) {
            C2DMessaging.setRegistrationId(this, "");
            onError(this, error);
        } else if (registrationId != null) {
            C2DMessaging.setRegistrationId(this, registrationId);
            try {
                onRegistered(this, registrationId);
            } catch (IOException e) {
                onError(this, e.toString());
            }
        }
    }

    /**
     * Starts the app's receiver service with the intent. The service is the one the app declares
     * under the simple name C2DMReceiver.
     */
    static void runIntentInService(Context context, Intent intent) {
        intent.setComponent(new ComponentName(context.getPackageName(), findReceiverService(context)));
        context.startService(intent);
    }

    private static String findReceiverService(Context context) {
        try {
            ServiceInfo[] services = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            if (services != null) {
                for (ServiceInfo service : services) {
                    if (service.name.endsWith(".C2DMReceiver")) {
                        return service.name;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // falls back to the name under the package
        }
        return context.getPackageName() + ".C2DMReceiver";
    }
}
