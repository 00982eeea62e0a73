package com.dalvarix.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.model.list.CameraListType;
import com.prosegur.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.CloudStandIn;
import stubs.Start;

/** The login screen as the app opens it: sign in, demo, know us, forgot password and the server dialog. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private static final String EMAIL = "demo.user@example.com", PASSWORD = "Demo-Pass-1";

    private final Application app = RuntimeEnvironment.getApplication();

    private LoginActivity open(CloudStandIn server) {
        Start.pointAt(app, server.port());
        return Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
    }

    private static View inDialog(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static boolean messageShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.message) != null;
    }

    /** The text of the message dialog showing now (waits up to 10 s for one). */
    private static String message() throws InterruptedException {
        for (int i = 0; i < 10 && !messageShown(); i++) {
            Start.settle(1);
        }
        assertTrue(messageShown());
        return ((TextView) inDialog(R.id.message)).getText().toString();
    }

    private String next() throws InterruptedException {
        return Start.waitForNext(app, 10).getComponent().getClassName();
    }

    private void type(LoginActivity login, int field, String text, int button) throws InterruptedException {
        ((TextView) login.findViewById(field)).setText(text);
        login.findViewById(button).performClick();
        Start.settle(2);
    }

    @Test
    public void opensWithTheLoginFormInflated() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertTrue(activity.findViewById(R.id.emailEdit) instanceof AutoCompleteTextView);
        assertTrue(activity.findViewById(R.id.passwordEdit) instanceof EditText);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.table_row_layout).getVisibility());
    }

    @Test
    public void a2SignInOpensTheMainScreen() throws Exception {
        try (CloudStandIn server = CloudStandIn.start()) {
            Start.signIn(open(server), EMAIL, PASSWORD);

            assertEquals(FragmentTabsActivity.class.getName(), next());
            assertEquals(app.getString(R.string.application_id), server.requests("login").get(0).params.get("application_id"));
            for (String call : new String[] {"saveLoginDetails", "getAccountInfo", "getLocalServerInfoIPhone", "getNotifications"}) {
                assertEquals(call, 1, server.requests(call).size());
            }
        }
    }

    @Test
    public void a2WrongPasswordOrMalformedEmailShowsTheLoginError() throws Exception {
        try (CloudStandIn server = CloudStandIn.start()) {
            LoginActivity login = open(server);
            Start.signIn(login, EMAIL, "wrong");
            assertEquals(login.getString(R.string.login_error), message());
            ShadowDialog.getLatestDialog().dismiss();

            Start.signIn(login, "demo.user@", PASSWORD);
            assertEquals(login.getString(R.string.login_error), message());
            assertEquals(1, server.requests("login").size());
            assertEquals(null, shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void a3DemoEntrySignsInTheDemoAccount() throws Exception {
        try (CloudStandIn server = CloudStandIn.start()) {
            LoginActivity login = open(server);
            assertTrue(login.findViewById(R.id.demo_text_button).isShown());
            login.findViewById(R.id.demo_text_button).performClick();
            inDialog(R.id.ok).performClick();

            assertEquals(FragmentTabsActivity.class.getName(), next());
            assertEquals(login.getString(R.string.demo_account_nick_credential), server.requests("login").get(0).params.get("email"));
            assertEquals(CameraListType.DEMO_CAMERAS, ((CameraManager) app).dataMode);
        }
    }

    @Test
    public void a4KnowUsDemoLinkSignsInTheDemoAccount() throws Exception {
        try (CloudStandIn server = CloudStandIn.start()) {
            LoginActivity login = open(server);
            login.showKnowUs();
            Start.settle(1);
            WebView page = login.findViewById(R.id.webViewSupport);
            assertEquals(login.getString(R.string.know_us_url), shadowOf(page).getLastLoadedUrl());
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.com/camera.overview.demo");

            assertEquals(FragmentTabsActivity.class.getName(), next());
            assertEquals(login.getString(R.string.demo_account_nick_credential), server.requests("login").get(0).params.get("email"));
            assertEquals(CameraListType.DEMO_CAMERAS, ((CameraManager) app).dataMode);
        }
    }

    @Test
    public void a5ForgotPasswordSendsTheReset() throws Exception {
        try (CloudStandIn server = CloudStandIn.start()) {
            LoginActivity login = open(server);
            login.findViewById(R.id.text_trouble).performClick();
            Start.settle(1);
            type(login, R.id.email_forgot_password, EMAIL, R.id.send_forgot_password_btn);

            assertEquals(login.getString(R.string.ok_message_forgot_password), message());
            assertEquals(EMAIL, server.requests("resetPassword").get(0).params.get("email"));
        }
    }

    @Test
    public void a5UnknownOrMalformedEmailIsRefused() throws Exception {
        try (CloudStandIn server = CloudStandIn.start()) {
            LoginActivity login = open(server);
            login.findViewById(R.id.text_trouble).performClick();
            Start.settle(1);
            type(login, R.id.email_forgot_password, "nobody@example.com", R.id.send_forgot_password_btn);
            assertEquals(login.getString(R.string.error_message_unknow_email_forgot_password), message());

            type(login, R.id.email_forgot_password, "nobody@", R.id.send_forgot_password_btn);
            assertEquals(login.getString(R.string.bad_email_forgot_password), message());
            assertEquals(1, server.requests("resetPassword").size());
        }
    }

    @Test
    public void a6ServerParametersAreSavedAndUsed() throws Exception {
        try (CloudStandIn server = CloudStandIn.start()) {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
            String port = String.valueOf(server.port());
            login.findViewById(R.id.modify_server_button).performClick();
            Start.settle(1);
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((TextView) inDialog(R.id.global_url_edit_text)).setText("127.0.0.1");
            for (int field : new int[] {R.id.http_port_edit_text, R.id.https_port_edit_text, R.id.rtsp_port_edit_text}) {
                ((TextView) inDialog(field)).setText(port);
            }
            inDialog(R.id.buttonSubmit).performClick();
            Start.settle(1);

            assertTrue(!dialog.isShowing());
            assertEquals("127.0.0.1", app.getSharedPreferences("commons", 0).getString(CameraManager.hostKey, null));
            assertEquals(port, app.getSharedPreferences("commons", 0).getString(CameraManager.httpsPortKey, null));
            Start.signIn(login, EMAIL, PASSWORD);
            assertEquals(1, server.requests("login").size());
        }
    }
}
