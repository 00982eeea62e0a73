package com.dalvarix.android.support;

import static com.dalvarix.android.Screen.open;
import static com.dalvarix.android.Screen.press;
import static com.dalvarix.android.Screen.shown;
import static com.dalvarix.android.Screen.showsText;
import static com.dalvarix.android.Screen.tap;
import static com.dalvarix.android.Screen.texts;
import static com.dalvarix.android.Screen.type;
import static com.dalvarix.android.Screen.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvarix.android.CreateTicketFragment;
import com.dalvarix.android.RecordFragment;
import com.dalvarix.android.Screen;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.activity.LoginActivity;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.utilities.AppConstants;
import com.google.android.c2dm.C2DMessaging;
import com.dalvarix.android.CloudTest;
import com.prosegur.android.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.Start;
import stubs.TicketStandIn;

/** Support, the support ticket and push alarms, against the cloud and ticket stand-ins (jobs G1-G3). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class SupportPushTest extends CloudTest {

    private static final String TABLET = "w1024dp-h640dp-land-mdpi";
    /** The device id that the push registration goes under. */
    private static final String IMEI = "356938035643809";

    /** Signs in through the login form as the Starter account (not restricted: Support offers a ticket), as Start.signedIn does. */
    private FragmentTabsActivity starter() throws Exception {
        Start.signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "starter.user@example.com", "Starter-Pass-1");
        FragmentTabsActivity main = Robolectric.buildActivity(FragmentTabsActivity.class, Start.waitForNext(app, 10)).setup().visible().get();
        Start.settle(2);
        return main;
    }

    /** Opens Support from the drawer's fourth entry; its view. */
    private static View support(FragmentTabsActivity main) throws Exception {
        open(main, 3);
        assertTrue(String.valueOf(shown(main)), shown(main) instanceof SupportFragment);
        return shown(main).getView();
    }

    /** Taps the row of the list with this id that shows the text, as a finger on it does. */
    private static void tapRow(View root, int listId, String text) throws Exception {
        ListView list = root.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (withText(list.getChildAt(i), text) != null) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                Start.settle(2);
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(list, new ArrayList<>()));
    }

    /** The activity the app asked the system to start last. */
    private Intent started() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return intent;
    }

    /** The intent opens the dialer with the support number filled in. */
    private void assertDialsSupport(Intent intent) {
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals(app.getString(R.string.phone_number_support), intent.getDataString());
    }

    /** The message of the dialog shown last (the app's SimpleDialog). */
    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    private static void pressOk() throws Exception {
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        Start.settle(2);
    }

    @Test
    public void g1PhoneSupportOpensTheFaqDialsShowsTheVersionAndOffersATicket() throws Exception {
        FragmentTabsActivity main = starter();
        View support = support(main);
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // CHECK: Robolectric takes versionName from the manifest (android:versionName="1.0")
        assertEquals("1.0", version);
        String number = main.getString(R.string.phone_number_support_formatted);
        assertEquals(List.of(main.getString(R.string.Title_Manuals), main.getString(R.string.SupportViewController_CreateTicket)),
                texts(support.findViewById(R.id.support_list_1), new ArrayList<>()));
        assertEquals(List.of(main.getString(R.string.ticket_support) + "  " + version, number), texts(support.findViewById(R.id.support_list_2), new ArrayList<>()));
        tapRow(support, R.id.support_list_1, main.getString(R.string.Title_Manuals));
        Intent faq = started();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals(main.getString(R.string.url_faq), faq.getDataString());
        // Robolectric's device has a connected mobile network, so the call row keeps its listener
        assertNotNull(((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_MOBILE));
        tapRow(support, R.id.support_list_2, number);
        assertDialsSupport(started());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void g1TabletCallRowShowsTheNumberAndDials() throws Exception {
        FragmentTabsActivity main = starter();
        main.findViewById(R.id.item_menu_support).performClick();
        Start.settle(2);
        assertTrue(String.valueOf(shown(main)), shown(main) instanceof TabletSupportFragment);
        View call = shown(main).getView().findViewById(R.id.support_call_layout);
        String number = main.getString(R.string.phone_number_support_formatted);
        assertTrue(showsText(call, number));
        tap(call, number);
        assertDialsSupport(started());
    }

    @Test
    public void g2TicketRefusesAnEmptySubjectThenSendsShowsItsNumberAndGoesBack() throws Exception {
        try (TicketStandIn tickets = TicketStandIn.start()) {
            FragmentTabsActivity main = starter();
            tapRow(support(main), R.id.support_list_1, main.getString(R.string.SupportViewController_CreateTicket));
            assertTrue(String.valueOf(shown(main)), shown(main) instanceof CreateTicketFragment);
            View form = shown(main).getView();
            // an ordinary address, with a plus in its name and a hyphen in its domain
            type(form, R.id.email_edit_text, "sam.lee+cam@my-company.com");
            type(form, R.id.subject_edit_text, "");
            type(form, R.id.description_edit_text, "The garden camera drops off at night.");
            type(form, R.id.telephone_edit_text, "+1 555 0142");
            Spinner department = form.findViewById(R.id.department_spinner);
            department.setSelection(2);
            Start.settle(1);
            assertEquals(main.getString(R.string.TicketViewController_Administration), ((TextView) department.getSelectedView()).getText().toString());
            press(form, R.id.buttonSubmitTicket);
            assertEquals(main.getString(R.string.error_empty_subject_input), dialogMessage());
            assertTrue(tickets.bodies().isEmpty());
            pressOk();
            type(form, R.id.subject_edit_text, "Night drop-outs");
            press(form, R.id.buttonSubmitTicket);
            Start.settle(1);
            assertEquals(1, tickets.bodies().size());
            JSONObject ticket = new JSONObject(tickets.bodies().get(0)).getJSONObject("ticket");
            assertEquals("sam.lee+cam@my-company.com", ticket.getJSONObject("requester").getString("email"));
            assertEquals("Night drop-outs", ticket.getString("subject"));
            assertEquals("The garden camera drops off at night.", ticket.getJSONObject("comment").getString("body"));
            assertEquals("+1 555 0142", ticket.getJSONObject("fields").getString("21701481"));
            // the department's value, not its label
            assertEquals(AppConstants.departments.get(2), ticket.getJSONObject("fields").getString("21626761"));
            assertTrue(tickets.authorizations().get(0).startsWith("Basic "));
            assertEquals(main.getString(R.string.create_new_ticket) + " " + tickets.ticketIds().get(0) + " " + main.getString(R.string.create_new_ticket2),
                    dialogMessage());
            // on a phone the result's OK goes back as the back key does (CreateTicketFragment:477-480): no stale listener keeps the form
            pressOk();
            assertTrue(String.valueOf(shown(main)), shown(main) instanceof SupportFragment);
        }
    }

    @Test
    public void g3RegistrationReachesTheServerAndAMotionAlarmNotifiesAndOpensTheFootageAtItsTime() throws Exception {
        // the app's services run on the application's base context, so they get this TelephonyManager
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        Screen.countDecodedUnits();
        ActivityController<FragmentTabsActivity> main = Start.signedIn(app);
        Start.settle(2);
        String id = C2DMessaging.getRegistrationId(app);
        assertFalse(id.isEmpty());
        assertEquals(Map.of(IMEI, id), cloud.registrations());

        // a motion alarm on Front door ten minutes into its newest finished recording
        String recording = cloud.recordings("101").stream().filter(r -> !r.contains("ongoing")).reduce((a, b) -> b).get();
        long alarm = Long.parseLong(recording.split(" ")[0]) + 10 * 60000;
        // the push host holds SEND, the app its own C2D_MESSAGE; the host sends an ordered broadcast to the app's package
        String c2dMessage = app.getPackageName() + ".permission.C2D_MESSAGE";
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND", c2dMessage);
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("ALARM_MOTION", "101:" + alarm).putExtra("collapse_key", "motion");
        // CHECK: Robolectric registers the manifest's C2DMBroadcastReceiver
        assertFalse(shadowOf(app).getReceiversForIntent(push).isEmpty());
        app.sendOrderedBroadcast(push, c2dMessage);
        Start.settle(3);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        Notification notification = shadowOf(notifications).getNotification("101", 101);
        assertNotNull(notifications.getNotificationChannel("alarms"));
        assertEquals("alarms", notification.getChannelId());
        assertEquals(app.getString(R.string.push_motion_on_camera), String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertTrue(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("Front door"));
        ShadowPendingIntent tapIntent = shadowOf(notification.contentIntent);
        assertTrue(tapIntent.isActivity() && (tapIntent.getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
        Intent saved = tapIntent.getSavedIntent();
        assertEquals(List.of("ALARM_MOTION", "101", String.valueOf(alarm)),
                List.of(saved.getStringExtra("type"), saved.getStringExtra("cam_id"), saved.getStringExtra("datetime")));

        // the tap: the system starts the intent; its FLAG_ACTIVITY_CLEAR_TOP closes the running
        // main screen (FragmentTabsActivity has no onNewIntent) and a new one opens with it
        notification.contentIntent.send();
        Intent opened = Start.waitForNext(app, 5);
        assertEquals(FragmentTabsActivity.class.getName(), opened.getComponent().getClassName());
        main.pause().stop().destroy();
        FragmentTabsActivity footage = Robolectric.buildActivity(FragmentTabsActivity.class, opened).setup().visible().get();
        Start.settle(5);
        // CHECK: the dashboard hands the alarm to RecordingListFragment, which opens the recorded player
        // maxDelayMs before the alarm (the recording began well before it)
        Fragment player = shown(footage);
        assertTrue(String.valueOf(player), player instanceof RecordFragment);
        assertEquals("101", ((Camera) player.getArguments().getParcelable("Camera")).getId());
        assertEquals(alarm - AppConstants.maxDelayMs, player.getArguments().getLong("started_point"));
    }
}
