package com.dalvarix.android.camerafragments;

import static com.dalvarix.android.Screen.find;
import static com.dalvarix.android.Screen.open;
import static com.dalvarix.android.Screen.shown;
import static com.dalvarix.android.Screen.showsText;
import static com.dalvarix.android.Screen.tap;
import static com.dalvarix.android.Screen.texts;
import static com.dalvarix.android.Screen.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvarix.android.RecordFragment;
import com.dalvarix.android.SelectModeFragment;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.activity.StartActivity;
import com.dalvarix.android.camera.controls.CameraControlsFragment;
import com.dalvarix.android.camera.controls.CameraTabsFragment;
import com.dalvarix.android.ui.cam.CameraView;
import com.dalvarix.android.ui.cam.CamerasTabletMultiView;
import com.dalvarix.android.utilities.CameraOfflineAlert;
import com.dalvarix.android.CloudTest;
import com.prosegur.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.Start;

/** The camera lists, zone modes and the dashboard, from the main screen, against the cloud stand-in (jobs B1-B5). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class CameraListsTest extends CloudTest {

    private static final String TABLET = "w1024dp-h640dp-land-mdpi";

    @Test
    public void b1PhoneListShowsZonesWithTheirCamerasFiltersAndOpensOne() throws Exception {
        FragmentTabsActivity main = Start.signedIn(app).get();
        open(main, 1);
        ExpandableListView list = main.findViewById(R.id.liveLinearLayout);
        assertTrue(showsText(list, "Home") && showsText(list, "Shop") && showsText(list, " 1 Offline  "));
        tap(list, "Show 2 more");
        assertTrue(showsText(list, "Front door") && showsText(list, "Garden"));
        EditText search = main.findViewById(R.id.searchEditText);
        search.setText("gar");
        Start.settle(2);
        assertTrue(showsText(list, "Garden"));
        assertFalse(showsText(list, "Front door") || showsText(list, "Shop"));
        search.setText("");
        Start.settle(2);
        main.findViewById(R.id.selectorGroupsSetting).performClick();
        Start.settle(2);
        View groups = ((ViewGroup) main.findViewById(R.id.viewpager)).getChildAt(1);
        assertTrue(showsText(groups, "Entrances") && showsText(groups, "Outdoor"));
        main.findViewById(R.id.selectorCameraSetting).performClick();
        Start.settle(2);
        tap(list, "Front door");
        Fragment camera = shown(main);
        assertTrue(camera instanceof CameraTabsFragment);
        assertEquals("Front door", ((TextView) camera.getView().findViewById(R.id.bar_title)).getText().toString());
    }

    /** Picks the mode at this row of the mode list, as a tap on it does. */
    private static void pickMode(FragmentTabsActivity main, int row) throws Exception {
        ListView modes = main.findViewById(R.id.mode_listview);
        modes.performItemClick(modes.getChildAt(row), row, row);
        Start.settle(2);
    }

    @Test
    public void b3PhoneZoneModeChangeReachesTheServerAndARefusalRestoresTheOldMode() throws Exception {
        FragmentTabsActivity main = Start.signedIn(app).get();
        open(main, 1);
        tap(main.findViewById(R.id.liveLinearLayout), "Armed");
        assertTrue(shown(main) instanceof SelectModeFragment);
        ListView modes = main.findViewById(R.id.mode_listview);
        assertEquals(0, modes.getCheckedItemPosition());
        pickMode(main, 1);
        assertEquals("SILENT", cloud.zoneProfile("1"));
        assertTrue(shown(main) instanceof CameraPagerFragment);
        tap(main.findViewById(R.id.liveLinearLayout), "Silent");
        cloud.refuse("setZoneStatus", 500);
        pickMode(main, 2);
        assertEquals(main.getString(R.string.ErrorUpdatingMode), texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>()).get(1));
        assertEquals(1, ((ListView) main.findViewById(R.id.mode_listview)).getCheckedItemPosition());
        assertEquals("SILENT", cloud.zoneProfile("1"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void b3TabletZoneModeDialogChangesTheModeAndTheListShowsIt() throws Exception {
        FragmentTabsActivity main = Start.signedIn(app).get();
        open(main, 1);
        tap(main.findViewById(R.id.listViewTablet), "Armed");
        Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("dialog_container_select_mode");
        ListView modes = dialog.getView().findViewById(R.id.mode_listview);
        assertEquals(0, modes.getCheckedItemPosition());
        modes.performItemClick(modes.getChildAt(1), 1, 1);
        Start.settle(3);
        assertEquals("SILENT", cloud.zoneProfile("1"));
        assertTrue(showsText(main.findViewById(R.id.listViewTablet), "Silent"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void b3TabletZoneModeDialogComesBackAfterARotationAndClosesAfterTheAppIsLeft() throws Exception {
        ActivityController<FragmentTabsActivity> controller = Start.signedIn(app);
        open(controller.get(), 1);
        tap(controller.get().findViewById(R.id.listViewTablet), "Armed");
        controller.recreate();
        Start.settle(2);
        Fragment dialog = controller.get().getSupportFragmentManager().findFragmentByTag("dialog_container_select_mode");
        ListView modes = dialog.getView().findViewById(R.id.mode_listview);
        assertEquals(0, modes.getCheckedItemPosition());
        // the user saves a mode and leaves the app within the second that the dialog stays
        modes.performItemClick(modes.getChildAt(1), 1, 1);
        controller.pause().saveInstanceState(new Bundle()).stop();
        Start.settle(2);
        assertEquals("SILENT", cloud.zoneProfile("1"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void b4TabletDashboardCameraDialogComesBackAfterARotation() throws Exception {
        ActivityController<FragmentTabsActivity> controller = Start.signedIn(app);
        tap(shown(controller.get()).getView(), "Recording cameras");
        tap(shown(controller.get()).getView(), "Front door");
        controller.recreate();
        Start.settle(2);
        Fragment dialog = controller.get().getSupportFragmentManager().findFragmentByTag("dialog_container_open_live_dashboard");
        assertTrue(dialog.getChildFragmentManager().findFragmentById(R.id.container) instanceof CameraTabsFragment);
    }

    @Test
    public void b4DashboardShowsModesGroupsEventsAndTheFirmwareNotice() throws Exception {
        ActivityController<FragmentTabsActivity> controller = Start.signedIn(app);
        FragmentTabsActivity main = controller.get();
        Start.settle(2);
        // the firmware check compares the cameras that the first visit loaded, so it speaks on the next
        controller.pause().resume();
        Start.settle(2);
        View dashboard = shown(main).getView();
        assertTrue(showsText(dashboard, "Home") && showsText(dashboard, "Armed") && showsText(dashboard, "Shop") && showsText(dashboard, "Disarmed"));
        List<String> shown = texts(dashboard, new ArrayList<>());
        // the groups with their counts (one offline, one online not recording, three recording)
        assertEquals(" 1 ", shown.get(shown.indexOf("Offline cameras") + 1));
        assertEquals(" 1 ", shown.get(shown.indexOf("Not recording cameras") + 1));
        assertEquals(" 3 ", shown.get(shown.indexOf("Recording cameras") + 1));
        // the latest events by kind, counted: a camera with object analytics puts objects where motion stands
        assertEquals(" 4 ", shown.get(shown.indexOf("Object") + 1));
        assertEquals(" 3 ", shown.get(shown.indexOf("Sound") + 1));
        assertEquals(" 3 ", shown.get(shown.indexOf("Infrared") + 1));
        List<String> titles = new ArrayList<>();
        for (android.app.Dialog shownDialog : ShadowDialog.getShownDialogs()) {
            texts(shownDialog.getWindow().getDecorView(), titles);
            shownDialog.dismiss();
        }
        assertTrue(titles.toString(), titles.contains(main.getString(R.string.Alert_FirmwareUpgradeAvailable_Title)));
        tap(dashboard, "Recording cameras");
        tap(dashboard, "Front door");
        assertTrue(shown(main) instanceof CameraTabsFragment);
        main.onBackPressed();
        dashboard = shown(main).getView();
        // a tapped section shows its events, newest first: camera, date and time
        tap(dashboard, "Sound");
        View row = (View) find(dashboard, view -> view.getId() == R.id.date_row_dashboard && view.isShown()).getParent();
        List<String> event = texts(row, new ArrayList<>());
        assertEquals("Front door", event.get(0));
        assertTrue(event.toString(), event.get(1).matches("\\d\\d/\\d\\d  ") && event.get(2).matches("\\d\\d:\\d\\d   "));
        long started = System.currentTimeMillis();
        row.performClick();
        Start.settle(4);
        // its row plays the camera's recording from three seconds before the event (47 minutes before the stand-in started)
        assertTrue(shown(main) instanceof RecordFragment);
        long from = started - recordedStreams().get(0);
        assertTrue(from + " ms ago", from > 47 * 60000 + 3000 && from < 52 * 60000);
    }

    private static String slots(CamerasTabletMultiView multiView) {
        StringBuilder ids = new StringBuilder();
        for (com.dalvarix.android.model.Camera camera : multiView.getCameras()) {
            ids.append(camera == null ? "-" : camera.getId()).append(' ');
        }
        return multiView.getMode() + " " + ids.toString().trim();
    }

    /** A finger down on one slot of the four, moved to another and lifted there, as the overlay over the multiview gets it. */
    private static void drag(FragmentTabsActivity main, CamerasTabletMultiView multiView, int from, int to) throws Exception {
        View overlay = main.findViewById(R.id.overlay);
        int[] grid = new int[2], origin = new int[2];
        multiView.getLocationInWindow(grid);
        overlay.getLocationInWindow(origin);
        long at = SystemClock.uptimeMillis();
        int[][] steps = {{MotionEvent.ACTION_DOWN, from}, {MotionEvent.ACTION_MOVE, to}, {MotionEvent.ACTION_UP, to}};
        for (int[] step : steps) {
            float x = grid[0] - origin[0] + (step[1] % 2 + 0.5f) * multiView.getWidth() / 2;
            float y = grid[1] - origin[1] + (step[1] / 2 + 0.5f) * multiView.getHeight() / 2;
            overlay.dispatchTouchEvent(MotionEvent.obtain(at, at += 100, step[0], x, y, 0));
        }
        Start.settle(2);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void b2TabletMultiviewPlacesAndRemovesCamerasAndKeepsItsLayout() throws Exception {
        FragmentTabsActivity main = Start.signedIn(app).get();
        open(main, 1);
        CamerasTabletMultiView multiView = main.findViewById(R.id.cameras);
        main.findViewById(R.id.multiview_four_screen).performClick();
        Start.settle(1);
        View list = main.findViewById(R.id.listViewTablet);
        tap(list, "Show 2 more");
        tap(list, "Front door");
        tap(list, "Garden");
        assertEquals("FOUR 101 102 - - - - - - -", slots(multiView));
        // a finger put down on a list row and lifted there, as the overlay gets it, changes nothing
        View overlay = main.findViewById(R.id.overlay), row = withText(list, "Garden");
        int[] at = new int[2], origin = new int[2];
        row.getLocationInWindow(at);
        overlay.getLocationInWindow(origin);
        long time = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            overlay.dispatchTouchEvent(MotionEvent.obtain(time, time += 100, action, at[0] - origin[0] + row.getWidth() / 2f, at[1] - origin[1] + row.getHeight() / 2f, 0));
        }
        Start.settle(1);
        assertEquals("FOUR 101 102 - - - - - - -", slots(multiView));
        // a placed camera dragged onto an empty slot plays there, with its controls
        drag(main, multiView, 1, 3);
        assertEquals("FOUR 101 - - 102 - - - - -", slots(multiView));
        CameraView moved = multiView.findCameraView(multiView.getCameras()[3]);
        assertSame(moved, CameraControlsFragment.streamPlayer);
        AtomicInteger frames = new AtomicInteger();
        Start.surfaceOf((TextureView) find(moved, view -> view instanceof TextureView)).setOnFrameAvailableListener(surface -> frames.incrementAndGet());
        Start.settle(2);
        assertTrue("frames drawn: " + frames, frames.get() >= 5);
        tap(multiView, "Delete");
        String left = slots(multiView);
        assertTrue(left, left.equals("FOUR 101 - - - - - - - -") || left.equals("FOUR - - - 102 - - - - -"));
        main.findViewById(R.id.multiview_nine_screen).performClick();
        Start.settle(1);
        assertEquals(left.replace("FOUR", "NINE"), slots(multiView));
        open(main, 0);
        open(main, 1);
        assertEquals(left.replace("FOUR", "NINE"), slots((CamerasTabletMultiView) main.findViewById(R.id.cameras)));
    }

    @Test
    public void b5OfflineAlertNamesTheOfflineCameraAfterTheStartsAutoLogin() throws Exception {
        app.getSharedPreferences("commons", 0).edit().putString("currentEmail", "demo.user@example.com").putString("currentPassword", "Demo-Pass-1").commit();
        Robolectric.buildActivity(StartActivity.class).setup();
        Robolectric.buildActivity(FragmentTabsActivity.class, Start.waitForNext(app, 15)).setup();
        Start.settle(3);
        List<String> alert = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>());
        assertEquals(List.of("Camera offline", "The camera Back office is offline.", "Ok"), alert);
    }

    @Test
    public void offlineAlertNamesTwoOfflineCameras() {
        CameraOfflineAlert.showAlert(Robolectric.setupActivity(android.app.Activity.class), List.of("Back office", "Garden"));
        List<String> alert = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>());
        assertTrue(alert.get(1), alert.get(1).contains("Back office") && alert.get(1).contains("Garden"));
    }
}
