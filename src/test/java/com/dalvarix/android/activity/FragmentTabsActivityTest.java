package com.dalvarix.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.camerafragments.CameraPagerFragment;
import com.dalvarix.android.cameras.tablet.CamerasTabletFragment;
import com.dalvarix.android.dashboard.DashboardFragment;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.settings.SettingsMainFragment;
import com.dalvarix.android.support.SupportFragment;
import com.dalvarix.android.support.TabletSupportFragment;
import com.dalvarix.android.CloudTest;
import com.prosegur.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.time.Duration;
import java.util.List;

import stubs.CloudStandIn;
import stubs.Start;

/** The main screen as the user reaches it, signed in through the login form: menus, session check, back key, sign-out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class FragmentTabsActivityTest extends CloudTest {

    private static final String TABLET = "w1024dp-h640dp-land-mdpi";

    private ActivityController<FragmentTabsActivity> controller;

    private FragmentTabsActivity signedIn() throws Exception {
        controller = Start.signedIn(app);
        return controller.get();
    }

    /** A second of frames, drawn as a display draws them (the drawer slides only while drawn). */
    private static void frames(FragmentTabsActivity main) {
        for (int i = 0; i < 10; i++) {
            main.getWindow().getDecorView().draw(new Canvas());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Opens the drawer with the screen's menu button and picks the entry at the given position. */
    private static void pick(FragmentTabsActivity main, int position) {
        main.findViewById(R.id.top_bar_hamburger_button).performClick();
        frames(main);
        assertTrue(main.isDrawerOpen());
        ListView menu = main.findViewById(R.id.menuListView);
        menu.performItemClick(menu.getChildAt(position), position, position);
        frames(main);
    }

    private static Fragment shown(FragmentTabsActivity main) throws Exception {
        Start.settle(1);
        return main.getSupportFragmentManager().findFragmentById(R.id.fragments_container);
    }

    private static Object mode(Fragment list) {
        return list.getArguments().getSerializable("Mode");
    }

    @Test
    public void a7PhoneDrawerOpensEachScreenAndWelcomesTheUser() throws Exception {
        FragmentTabsActivity main = signedIn();
        assertEquals("Welcome, Dana", ((TextView) main.findViewById(R.id.name_customer)).getText().toString());
        assertTrue(shown(main) instanceof DashboardFragment);
        ListView menu = main.findViewById(R.id.menuListView);
        assertEquals(6, menu.getCount());
        String[] labels = {"Dashboard", "Live", "Footage", "Support", "Settings", "Sign out"};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], ((TextView) menu.getChildAt(i).findViewById(R.id.txtTitle)).getText().toString());
        }
        Class<?>[] screens = {DashboardFragment.class, CameraPagerFragment.class, CameraPagerFragment.class, SupportFragment.class, SettingsMainFragment.class};
        for (int i = screens.length - 1; i >= 0; i--) {
            pick(main, i);
            assertEquals(screens[i], shown(main).getClass());
            assertFalse(main.isDrawerOpen());
            if (i == 1 || i == 2) {
                assertEquals(i == 1 ? CameraListType.LIVE_CAMERAS : CameraListType.RECORDING_CAMERAS, mode(shown(main)));
            }
        }
    }

    @Test
    @Config(qualifiers = TABLET)
    public void a7TabletSideMenuOpensEachScreen() throws Exception {
        FragmentTabsActivity main = signedIn();
        assertTrue(shown(main) instanceof DashboardFragment);
        int[] items = {R.id.item_menu_live, R.id.item_menu_footage, R.id.item_menu_support, R.id.item_menu_settings, R.id.item_menu_dashboard};
        Class<?>[] screens = {CamerasTabletFragment.class, CamerasTabletFragment.class, TabletSupportFragment.class, SettingsMainFragment.class, DashboardFragment.class};
        for (int i = 0; i < items.length; i++) {
            main.findViewById(items[i]).performClick();
            assertEquals(screens[i], shown(main).getClass());
            if (i < 2) {
                assertEquals(i == 0 ? CameraListType.LIVE_CAMERAS : CameraListType.RECORDING_CAMERAS, mode(shown(main)));
            }
        }
    }

    @Test
    public void a7ResumeChecksTheSessionAndSignsInAgainWhenItExpired() throws Exception {
        FragmentTabsActivity main = signedIn();
        CameraManager manager = (CameraManager) main.getApplication();
        String session = manager.getUserParams().get("session_id");
        assertEquals(session, cloud.requests("getCurrentTime").get(0).params.get("session_id"));
        // the session ends on the server side (as another client's sign-out would end it)
        new URL(cloud.baseUrl() + "api/user/logout?user_id=1001&session_id=" + session).openStream().close();
        controller.pause().resume();
        Start.settle(3);
        // every call that met the ended session signs in again (the dashboard's own calls run beside the check)
        assertTrue(cloud.requests("login").size() >= 2);
        List<CloudStandIn.Request> checks = cloud.requests("getCurrentTime");
        assertEquals(3, checks.size());
        assertEquals(manager.getUserParams().get("session_id"), checks.get(2).params.get("session_id"));
        assertTrue(manager.isOffline);
    }

    @Test
    public void backClosesTheDrawerThenAsksBeforeLeaving() throws Exception {
        FragmentTabsActivity main = signedIn();
        main.findViewById(R.id.top_bar_hamburger_button).performClick();
        frames(main);
        main.onBackPressed();
        frames(main);
        assertFalse(main.isDrawerOpen());
        assertNull(ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertEquals(main.getString(R.string.go_out_message), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    private void assertSignedOut(FragmentTabsActivity main) throws Exception {
        Intent next = Start.waitForNext(app, 5);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals(1, cloud.requests("logout").size());
        assertFalse(((CameraManager) app).isLoggedIn());
        assertFalse(((CameraManager) app).hasCredentials());
        assertEquals("", ((CameraManager) app).getUserParams().get("session_id"));
    }

    @Test
    public void a8PhoneSignOutOpensTheLoginScreenWithoutTheSession() throws Exception {
        FragmentTabsActivity main = signedIn();
        pick(main, 5);
        assertSignedOut(main);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void a8TabletSignOutOpensTheLoginScreenWithoutTheSession() throws Exception {
        FragmentTabsActivity main = signedIn();
        main.findViewById(R.id.item_menu_logout).performClick();
        assertSignedOut(main);
    }
}
