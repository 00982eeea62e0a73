package com.dalvarix.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.CloudStandIn;
import stubs.Start;

/** The splash: signs in again from the stored credentials, or sends the user to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Launches the splash with these stored credentials and returns the screen it opens next. */
    private String launch(CloudStandIn server, String email, String password) throws Exception {
        Start.pointAt(app, server.port());
        app.getSharedPreferences("commons", 0).edit().putString("currentEmail", email).putString("currentPassword", password).commit();
        Robolectric.buildActivity(StartActivity.class).setup();
        return Start.waitForNext(app, 15).getComponent().getClassName();
    }

    @Test
    public void a1LaunchWithStoredCredentialsOpensTheMainScreen() throws Exception {
        try (CloudStandIn server = CloudStandIn.start()) {
            assertEquals(FragmentTabsActivity.class.getName(), launch(server, "demo.user@example.com", "Demo-Pass-1"));
            for (String call : new String[] {"login", "saveLoginDetails", "getAccountInfo", "getLocalServerInfoIPhone"}) {
                assertEquals(call, 1, server.requests(call).size());
            }
        }
    }

    @Test
    public void a1LaunchWithoutOrWithStaleCredentialsOpensTheLoginScreen() throws Exception {
        try (CloudStandIn server = CloudStandIn.start()) {
            assertEquals(LoginActivity.class.getName(), launch(server, "", ""));
            assertTrue(server.requests().isEmpty());

            assertEquals(LoginActivity.class.getName(), launch(server, "demo.user@example.com", "old-password"));
            assertEquals(1, server.requests("login").size());
            assertEquals("", app.getSharedPreferences("commons", 0).getString("currentPassword", null));
        }
    }
}
