package com.dalvarix.android.settings;

import static com.dalvarix.android.Screen.press;
import static com.dalvarix.android.Screen.text;
import static com.dalvarix.android.Screen.type;
import static com.dalvarix.android.Screen.shownAt;
import static com.dalvarix.android.Screen.select;
import static com.dalvarix.android.Screen.find;
import static com.dalvarix.android.Screen.open;
import static com.dalvarix.android.Screen.shown;
import static com.dalvarix.android.Screen.showsText;
import static com.dalvarix.android.Screen.shownView;
import static com.dalvarix.android.Screen.tap;
import static com.dalvarix.android.Screen.texts;
import static com.dalvarix.android.Screen.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.addcamera.WifiEnableFragment;
import com.dalvarix.android.dialog.DetailsDialog;
import com.dalvarix.android.model.Camera;
import com.dalvarix.android.ui.CustomLoadingSpinner;
import com.dalvarix.android.CloudTest;
import com.prosegur.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.CloudStandIn;
import stubs.Start;

/** Settings: the menu, alerts and general settings, cameras, zones and groups, against the cloud stand-in (jobs E1-E7). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class SettingsTest extends CloudTest {

    private static final String TABLET = "w1024dp-h640dp-land-mdpi";
    /** The seed's cameras as the settings list shows them: each zone, then its cameras by name. */
    private static final List<String> SEEDED = List.of("Home", "Front door", "Garden", "Shop", "Back office", "Shop floor", "Warehouse");
    private static final String DAY_NIGHT_SECOND = "Day";
    private static final String BACKLIGHT_SECOND = "BLC";
    private static final String EXPOSURE_SECOND = "50Hz";
    private static final String NIGHT_VIEW_SECOND = "no";

    /** Opens Settings from the drawer's fifth entry (phone) or the side menu (tablet). */
    private static SettingsMainFragment openSettings(FragmentTabsActivity main) throws Exception {
        if (main.findViewById(R.id.menuListView) != null) {
            open(main, 4);
        } else {
            main.findViewById(R.id.item_menu_settings).performClick();
            Start.settle(3);
        }
        return (SettingsMainFragment) shown(main);
    }

    /** The screen in the settings menu's right pane (tablet), or null. */
    private static Fragment right(SettingsMainFragment menu) {
        return menu.getChildFragmentManager().findFragmentById(R.id.fragments_container_right_settings);
    }

    /** Opens Settings and taps this entry: the screen it shows, pushed (phone) or in the right pane (tablet). */
    private static Fragment settings(FragmentTabsActivity main, String entry) throws Exception {
        SettingsMainFragment menu = openSettings(main);
        tap(menu.getView(), entry);
        Start.settle(2);
        return CameraManager.isTablet() ? right(menu) : shown(main);
    }

    private static ListView cameraList(FragmentTabsActivity main) throws Exception {
        return settings(main, "Cameras").getView().findViewById(R.id.cameras_animateremoval_listview);
    }

    /** Opens this camera's edit screen from Settings, Cameras (a phone asks a wireless camera which settings: General). */
    private static View editCamera(FragmentTabsActivity main, String camera) throws Exception {
        tap(cameraList(main), camera);
        if (!(shown(main) instanceof AddCameraFragment)) {
            ListView choice = ShadowDialog.getLatestDialog().findViewById(R.id.list_view_settings_cameras);
            choice.performItemClick(choice.getChildAt(0), 0, 0);
            Start.settle(3);
        }
        assertTrue(shown(main) instanceof AddCameraFragment);
        Start.settle(2);
        return shown(main).getView();
    }

        private static boolean checked(View root, int id) {
        return ((CompoundButton) root.findViewById(id)).isChecked();
    }

        private static List<String> rows(ListView list) {
        return texts(list, new ArrayList<>());
    }

    private static List<String> dialogTexts() {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>());
    }

    /** Types into the latest text dialog and presses its OK; the dialog. */
    private static Dialog typeAndOk(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextGenericDialog)).setText(text);
        dialog.findViewById(R.id.ok).performClick();
        return dialog;
    }

    /** Presses OK on the latest two-button dialog and lets what it starts answer. */
    private static void confirm() throws Exception {
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        Start.settle(3);
    }

    /** Picks this row of the chooser screen that a phone pushed (alert options, landing page); it saves and goes back. */
    private static void pick(FragmentTabsActivity main, int row) throws Exception {
        ListView options = (ListView) shownView(shown(main).getView(), R.id.settings_listview);
        options.performItemClick(options.getChildAt(row), row, row);
        Start.settle(3);
    }

    /** Ticks (or unticks) the check box of the list's row that shows this text. */
    private static void tick(ListView list, String text) throws Exception {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (withText(list.getChildAt(i), text) != null) {
                find(list.getChildAt(i), v -> v instanceof CheckBox).performClick();
                Start.settle(1);
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + rows(list));
    }

    /** The options that an image setting's spinner offers. */
    private static List<String> options(View root, int id) {
        Spinner spinner = (Spinner) find(root.findViewById(id), v -> v instanceof Spinner);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            labels.add(shownAt(spinner, i));
        }
        return labels;
    }

    /** Chooses an image setting's option at this position and presses its OK button; the option's label. */
    private static String choose(View root, int id, int position) throws Exception {
        View setting = root.findViewById(id);
        Spinner spinner = (Spinner) find(setting, v -> v instanceof Spinner);
        spinner.setSelection(position);
        Start.settle(1);
        View ok = find(setting, v -> v instanceof Button);
        assertTrue(ok.isEnabled());
        ok.performClick();
        Start.settle(2);
        return String.valueOf(spinner.getSelectedItem());
    }

    private static String chosen(View root, int id) {
        return ((CustomLoadingSpinner) root.findViewById(id)).getTextSelected();
    }

    /** Drags the list's row at from onto the row at to, as a finger does. */
    private static void drag(ListView list, int from, int to) throws Exception {
        View a = list.getChildAt(from), b = list.getChildAt(to);
        long at = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, a.getTop() + a.getHeight() / 2f, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(at, at + 400, MotionEvent.ACTION_UP, x, b.getTop() + b.getHeight() / 2f, 0));
        Start.settle(1);
    }

    /** The parameter of the first call of this method that reached the stand-in. */
    private String param(String method, String name) {
        List<CloudStandIn.Request> calls = cloud.requests(method);
        assertFalse("no " + method, calls.isEmpty());
        return calls.get(0).params.get(name);
    }

    @Test
    public void e1PhoneSettingsMenuOpensEachScreenAndTheAddCameraStart() throws Exception {
        FragmentTabsActivity main = Start.signedIn(app).get();
        String[] entries = {"General", "Cameras", "Zones", "Groups"};
        Class<?>[] screens = {SettingsGeneralFragment.class, SettingsCamerasFragment.class, SettingsFolderFragment.class, SettingsCamerasFragment2.class};
        View menu = openSettings(main).getView();
        for (int i = 0; i < entries.length; i++) {
            tap(menu, entries[i]);
            assertEquals(screens[i], shown(main).getClass());
            main.onBackPressed();
            menu = shown(main).getView();
            assertTrue(shown(main) instanceof SettingsMainFragment);
        }
        press(menu, R.id.add_camera_button);
        assertTrue(shown(main) instanceof WifiEnableFragment);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void e1TabletSettingsMenuShowsTheHighlightedScreenInTheRightPane() throws Exception {
        FragmentTabsActivity main = Start.signedIn(app).get();
        SettingsMainFragment menu = openSettings(main);
        int[] items = {R.id.settings_list_general, R.id.settings_list_cameras, R.id.settings_list_locations, R.id.settings_list_groups};
        // CHECK: General starts highlighted, so its screen should be in the right pane from the start
        assertTrue(menu.getView().findViewById(R.id.settings_list_general).isSelected());
        assertTrue(String.valueOf(right(menu)), right(menu) instanceof SettingsGeneralFragment);
        String[] entries = {"Cameras", "Zones", "Groups", "General"};
        Class<?>[] screens = {SettingsCamerasFragment.class, SettingsFolderFragment.class, SettingsCamerasFragment2.class, SettingsGeneralFragment.class};
        for (int i = 0; i < entries.length; i++) {
            tap(menu.getView(), entries[i]);
            assertEquals(screens[i], right(menu).getClass());
            for (int j = 0; j < items.length; j++) {
                assertEquals(entries[i] + " " + j, j == (i + 1) % 4, menu.getView().findViewById(items[j]).isSelected());
            }
        }
        press(menu.getView(), R.id.add_camera_button);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("dialog_container"));
    }

    @Test
    public void e2AlertsAndGeneralSettingsReachTheServerAndShowWhenTheScreenReopens() throws Exception {
        FragmentTabsActivity main = Start.signedIn(app).get();
        Map<String, String> down = new HashMap<>(cloud.notificationSetting("CAMERA_DOWN"));
        Map<String, String> sd = new HashMap<>(cloud.notificationSetting("NO_SD_CARD"));
        boolean downOn = "yes".equals(down.get("IsEnabled"));
        // CHECK: the digest row shows only when getClvrOptionsCamerasInfo enables heat map or people counting
        boolean digest = cloud.digestEnabled();
        View general = settings(main, "General").getView();
        assertTrue(checked(general, R.id.switch_notifications));
        assertEquals(downOn, checked(general, R.id.switch_camera_down));
        assertEquals(digest, checked(general, R.id.switch_daily_diggest));
        press(general, R.id.switch_notifications);
        // CHECK: the server-down (LSU) row shows only when a camera has an Lsu above 0; the seed gives none yet
        press(general, R.id.lsuNotifications);
        press(general, R.id.day);
        press(general, R.id.switch_camera_down);
        press(general, R.id.switch_daily_diggest);
        press(general, R.id.switch_band);
        // alert after: another delay than the server's
        String after = "60".equals(down.get("AlertDelay")) ? "1440" : "60";
        press(general, R.id.alert_me_after_relative_layout);
        assertTrue(shown(main) instanceof CameraDownSettingsFragment);
        pick(main, after.equals("60") ? 1 : 2);
        // no SD card, alert by: e-mail only, or push only when it is e-mail only already
        String by = "yes-no".equals(sd.get("AlertByEmail") + "-" + sd.get("AlertByPush")) ? "no-yes" : "yes-no";
        press(shown(main).getView(), R.id.sd_alert_me_by_relative_layout);
        pick(main, by.equals("yes-no") ? 1 : 2);
        press(shown(main).getView(), R.id.landing_page_relative_layout);
        assertTrue(shown(main) instanceof LandingFragment);
        pick(main, 1);
        assertTrue(shown(main) instanceof SettingsGeneralFragment);

        Map<String, String> notifications = cloud.notifications();
        assertEquals("no", notifications.get("pushEnabled"));
        assertEquals("yes", notifications.get("lsuDown"));
        assertEquals("d", notifications.get("lsuDownPeriods"));
        Map<String, String> downNow = cloud.notificationSetting("CAMERA_DOWN");
        assertEquals(downOn ? "no" : "yes", downNow.get("IsEnabled"));
        assertEquals(after, downNow.get("AlertDelay"));
        Map<String, String> sdNow = cloud.notificationSetting("NO_SD_CARD");
        assertEquals(by, sdNow.get("AlertByEmail") + "-" + sdNow.get("AlertByPush"));
        assertEquals(!digest, cloud.digestEnabled());
        SharedPreferences prefs = ((CameraManager) app).getUserPreferences();
        assertTrue(prefs.getBoolean("bandwidth", false));
        assertEquals("LANDING_PAGE_LIVE", prefs.getString("landing_page", null));

        general = settings(main, "General").getView();
        assertFalse(checked(general, R.id.switch_notifications));
        assertTrue(checked(general, R.id.lsuNotifications) && checked(general, R.id.day) && !checked(general, R.id.hour));
        assertEquals(!downOn, checked(general, R.id.switch_camera_down));
        assertEquals(!digest, checked(general, R.id.switch_daily_diggest));
        assertTrue(checked(general, R.id.switch_band));
        assertEquals(main.getString(after.equals("60") ? R.string.PushNotification_OneHour : R.string.PushNotification_TwentyFourHours),
                text(general, R.id.alert_me_after_text_view));
        assertEquals(main.getString(by.equals("yes-no") ? R.string.PushNotification_EmailOnly : R.string.PushNotification_PushOnly_MobileApp),
                text(general, R.id.sd_alert_me_by_text_view));
        assertEquals(main.getString(R.string.Title_Live), text(general, R.id.landing_page_text_view));
    }

    @Test
    public void e2WithoutThePlaybackRightTheLandingPageScreenShowsThoughFootageWasStored() throws Exception {
        // the account has no playback right, and footage is the landing page stored from before
        cloud.close();
        try (InputStream data = CloudStandIn.class.getResourceAsStream("/stubs/cloud-data.xml")) {
            String noPlayback = new String(data.readAllBytes(), StandardCharsets.UTF_8)
                    .replaceFirst("<Right name=\"Playback\" value=\"yes\"/>", "<Right name=\"Playback\" value=\"no\"/>");
            cloud = CloudStandIn.start(new ByteArrayInputStream(noPlayback.getBytes(StandardCharsets.UTF_8)));
        }
        Start.pointAt(app, cloud.port());
        FragmentTabsActivity main = Start.signedIn(app).get();
        ((CameraManager) app).getUserEditor().putString("landing_page", "LANDING_PAGE_FOOTAGE").commit();
        // the drawer has no Footage entry: Settings is the fourth
        open(main, 3);
        tap(((SettingsMainFragment) shown(main)).getView(), "General");
        press(shown(main).getView(), R.id.landing_page_relative_layout);
        assertTrue(shown(main) instanceof LandingFragment);
        assertEquals(List.of(main.getString(R.string.Title_Dashboard), main.getString(R.string.Title_Live)),
                rows((ListView) shownView(shown(main).getView(), R.id.settings_listview)));
    }

    @Test
    public void e3PhoneCamerasByZoneOpenTheirSettingsAWirelessOneThroughTheChoice() throws Exception {
        FragmentTabsActivity main = Start.signedIn(app).get();
        ListView list = cameraList(main);
        assertEquals(SEEDED, rows(list));
        assertFalse(showsText(shown(main).getView(), main.getString(R.string.LiveStreamViewController_NoCameraInAccount)));
        tap(list, "Garden");
        assertTrue(dialogTexts().containsAll(List.of("General", main.getString(R.string.wireless_settings_wizard))));
        ListView choice = ShadowDialog.getLatestDialog().findViewById(R.id.list_view_settings_cameras);
        choice.performItemClick(choice.getChildAt(0), 0, 0);
        Start.settle(3);
        assertTrue(shown(main) instanceof AddCameraFragment);
        assertEquals("Garden", text(shown(main).getView(), R.id.camera_name_edit_text));
        View edit = editCamera(main, "Front door");
        assertEquals("Front door", text(edit, R.id.camera_name_edit_text));
        assertEquals("admin", text(edit, R.id.user_name_edit_text));
        assertEquals("PTZ-200", shownAt(edit.findViewById(R.id.model_spinner), -1));
        assertEquals("Home", shownAt(edit.findViewById(R.id.folder_spinner), -1));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void e3TabletCameraSettingsShowTheFormBesideTheListAndSaveARename() throws Exception {
        FragmentTabsActivity main = Start.signedIn(app).get();
        tap(cameraList(main), "Garden");
        Fragment camera = shown(main);
        assertTrue(camera instanceof CameraSettingsFragmentTablet);
        assertEquals("Garden", text(camera.getView(), R.id.bar_title));
        DetailsDialog details = DetailsDialog.newInstance((Camera) camera.getArguments().getParcelable("camera_item"));
        details.show(main.getSupportFragmentManager(), "details");
        Start.settle(2);
        assertEquals("Garden", text(details.getView(), R.id.bar_title));
        details.dismiss();
        Fragment form = camera.getChildFragmentManager().findFragmentById(R.id.fragments_container_right_settings_camera);
        assertTrue(form instanceof AddCameraFragment);
        View edit = form.getView();
        assertEquals("Garden", text(edit, R.id.camera_name_edit_text));
        type(edit, R.id.camera_name_edit_text, "Back garden");
        press(edit, R.id.buttonSubmit);
        Start.settle(2);
        assertEquals("102", param("updateCamera", "camera_id"));
        assertEquals("Back garden", cloud.camera("102").get("Name"));
        assertEquals("1", cloud.camera("102").get("FolderId"));
        List<String> shownRows = rows(cameraList(main));
        assertTrue(shownRows.toString(), shownRows.contains("Back garden") && !shownRows.contains("Garden"));
    }

    @Test
    public void e4PhoneAddByHandRefusesAnEmptyNameThenAddsTheCameraToItsZone() throws Exception {
        FragmentTabsActivity main = Start.signedIn(app).get();
        press(openSettings(main).getView(), R.id.add_camera_button);
        assertTrue(shown(main) instanceof WifiEnableFragment);
        // The wizard hides its "Add manually" entry; the form opens as that entry's listener opens it.
        main.addFragment(AddCameraFragment.newUpdateInstance("addCamera", null, ""), true);
        Start.settle(1);
        assertTrue(shown(main) instanceof AddCameraFragment);
        Start.settle(2);
        View form = shown(main).getView();
        // CHECK: the stand-in's getSupportedCameraModels lists the seed's models under their brands
        select(form, R.id.brand_spinner, "Generic");
        select(form, R.id.model_spinner, "DOME-50");
        select(form, R.id.folder_spinner, "Shop");
        type(form, R.id.user_name_edit_text, "admin");
        type(form, R.id.password_edit_text, "bay-pass-1");
        type(form, R.id.global_url_edit_text, "http://203.0.113.7:8080");
        type(form, R.id.local_url_edit_text, "http://192.168.1.50");
        press(form, R.id.buttonSubmit);
        assertTrue(dialogTexts().toString(), dialogTexts().contains(main.getString(R.string.please_enter_a_name_of_at_least_two_characters_for_the_camera)));
        assertTrue(cloud.requests("addCamera").isEmpty());
        type(form, R.id.camera_name_edit_text, "Loading bay");
        press(form, R.id.buttonSubmit);
        Start.settle(3);
        String id = cloud.cameraIdNamed("Loading bay");
        assertNotNull(id);
        Map<String, String> added = cloud.camera(id);
        assertEquals("2", added.get("FolderId"));
        assertEquals("admin", added.get("Username"));
        assertEquals("bay-pass-1", added.get("Password"));
        assertEquals("http://203.0.113.7:8080", added.get("GlobalURL"));
        assertEquals("http://192.168.1.50", added.get("LocalURL"));
        assertEquals("Generic", added.get("Brand"));
        assertEquals("DOME-50", added.get("Model"));
        assertEquals(List.of("Home", "Front door", "Garden", "Shop", "Back office", "Loading bay", "Shop floor", "Warehouse"), rows(cameraList(main)));
    }

    @Test
    public void e4PhoneEditRenamesAndMovesByUpdateAndAPlugAndPlayCameraMovesByMoveCamera() throws Exception {
        FragmentTabsActivity main = Start.signedIn(app).get();
        View edit = editCamera(main, "Front door");
        type(edit, R.id.camera_name_edit_text, "Front gate");
        select(edit, R.id.folder_spinner, "Shop");
        press(edit, R.id.buttonSubmit);
        Start.settle(3);
        // a camera added by hand moves with its update (folder_id), without moveCamera
        assertEquals("2", param("updateCamera", "folder_id"));
        assertTrue(cloud.requests("moveCamera").isEmpty());
        assertEquals("Front gate", cloud.camera("101").get("Name"));
        assertEquals("2", cloud.camera("101").get("FolderId"));
        assertTrue(shown(main) instanceof SettingsCamerasFragment);
        // CHECK: a plug-and-play camera hides its password; the form still needs the one the stand-in sends
        edit = editCamera(main, "Shop floor");
        select(edit, R.id.folder_spinner, "Home");
        press(edit, R.id.buttonSubmit);
        Start.settle(3);
        assertEquals("103", param("updatePnpDetails", "camera_id"));
        assertEquals("1", param("moveCamera", "folder_id"));
        assertEquals("1", cloud.camera("103").get("FolderId"));
        assertEquals(List.of("Home", "Garden", "Shop floor", "Shop", "Back office", "Front gate", "Warehouse"), rows(cameraList(main)));
    }

    @Test
    public void e4PhoneDeleteAsksThePasswordRefusesAWrongOneAndDeletes() throws Exception {
        FragmentTabsActivity main = Start.signedIn(app).get();
        View edit = editCamera(main, "Back office");
        press(edit, R.id.buttonDelete);
        confirm();
        assertTrue(typeAndOk("not-the-password").findViewById(R.id.error_message).isShown());
        Start.settle(2);
        assertTrue(cloud.requests("deleteCamera").isEmpty());
        assertNotNull(cloud.camera("104"));
        typeAndOk("Demo-Pass-1");
        Start.settle(3);
        assertEquals("104", param("deleteCamera", "camera_id"));
        assertEquals("Demo-Pass-1", param("deleteCamera", "password"));
        assertNull(cloud.camera("104"));
        assertFalse(rows(cameraList(main)).contains("Back office"));
    }

    @Test
    public void e5ImageSettingsShowTheCamerasOptionsSaveAChoiceAndShowItWhenReopened() throws Exception {
        FragmentTabsActivity main = Start.signedIn(app).get();
        // Shop floor has image settings and night view; CHECK: the calls go to its RecordingServer (the stand-in)
        View edit = editCamera(main, "Shop floor");
        assertEquals(List.of("Auto", "Day", "Night"), options(edit, R.id.custom_spinner_daynight));
        assertEquals(List.of("Off", "BLC", "HLC", "WDR"), options(edit, R.id.custom_spinner_backlight));
        assertEquals(List.of("On", "Off"), options(edit, R.id.custom_spinner_nightView));
        List<String> flicker = options(edit, R.id.custom_spinner_antiFlickering);
        assertTrue(flicker.toString(), flicker.equals(List.of("Auto", "50 Hz", "60 Hz")) || flicker.equals(List.of("50 Hz", "60 Hz")));
        int[] ids = {R.id.custom_spinner_daynight, R.id.custom_spinner_backlight, R.id.custom_spinner_antiFlickering, R.id.custom_spinner_nightView};
        String[] labels = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            labels[i] = choose(edit, ids[i], 1);
        }
        assertEquals(DAY_NIGHT_SECOND, param("setDayNightOption", "option"));
        assertEquals(BACKLIGHT_SECOND, param("setBacklightOption", "option"));
        assertEquals(EXPOSURE_SECOND, param("setExposureControl", "exposurecontrol"));
        assertEquals("no", param("setNightViewEnabled", "enabled"));
        Map<String, String> camera = cloud.camera("103");
        assertEquals(DAY_NIGHT_SECOND, camera.get("DayNight"));
        assertEquals(BACKLIGHT_SECOND, camera.get("Backlight"));
        assertEquals(EXPOSURE_SECOND, camera.get("Exposure"));
        assertEquals(NIGHT_VIEW_SECOND, camera.get("NightView"));
        edit = editCamera(main, "Shop floor");
        for (int i = 0; i < ids.length; i++) {
            assertEquals(labels[i], chosen(edit, ids[i]));
        }
        // rotation: Garden rotates its image
        edit = editCamera(main, "Garden");
        assertTrue(options(edit, R.id.custom_spinner_rotation).size() > 1);
        String rotation = choose(edit, R.id.custom_spinner_rotation, 1);
        assertEquals(rotation, param("setRotateImage", "rotation"));
        assertEquals(rotation, cloud.camera("102").get("Rotation"));
        assertEquals(rotation, chosen(editCamera(main, "Garden"), R.id.custom_spinner_rotation));
    }

    @Test
    public void e6ZonesAddRenameDeleteAnEmptyOneButNotOneHoldingCameras() throws Exception {
        FragmentTabsActivity main = Start.signedIn(app).get();
        View zones = settings(main, "Zones").getView();
        ListView list = zones.findViewById(R.id.cameras_animateremoval_listview_folder);
        assertEquals(List.of("Home", "Shop"), rows(list));
        press(zones, R.id.buttonAddGroup);
        typeAndOk("Garage");
        Start.settle(3);
        assertEquals("Garage", param("addZone", "name"));
        assertTrue(cloud.zones().containsValue("Garage"));
        assertEquals(List.of("Garage", "Home", "Shop"), rows(list));
        tap(list, "Garage");
        assertEquals("Garage", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.editTextGenericDialog));
        typeAndOk("Carport");
        Start.settle(3);
        assertEquals(3, cloud.zones().size());
        assertTrue(cloud.zones().containsValue("Carport"));
        assertEquals(List.of("Carport", "Home", "Shop"), rows(list));
        tick(list, "Carport");
        press(zones, R.id.buttonDeleteGroup);
        confirm();
        assertEquals(Map.of("1", "Home", "2", "Shop"), cloud.zones());
        assertEquals(List.of("Home", "Shop"), rows(list));
        // a zone that holds cameras: the dialog says so and nothing is deleted
        tick(list, "Home");
        press(zones, R.id.buttonDeleteGroup);
        assertTrue(dialogTexts().contains(main.getString(R.string.Alert_ZoneContainsCameras_Message)));
        confirm();
        assertEquals(1, cloud.requests("removeZone").size());
        assertEquals(Map.of("1", "Home", "2", "Shop"), cloud.zones());
        assertEquals(List.of("Home", "Shop"), rows(settings(main, "Zones").getView().findViewById(R.id.cameras_animateremoval_listview_folder)));
    }

    @Test
    public void e7GroupsAddRenameChooseTheirCamerasReorderAndDelete() throws Exception {
        FragmentTabsActivity main = Start.signedIn(app).get();
        View groups = settings(main, "Groups").getView();
        ListView list = groups.findViewById(R.id.cameras_animateremoval_listview);
        // CHECK: the groups come from what CamerasService loaded after sign-in (no call of the screen's own)
        assertEquals(List.of("Entrances", "Front door", "Back office", "Outdoor", "Garden"), rows(list));
        assertFalse(showsText(groups, main.getString(R.string.FootageViewController_NoGroupsInAccount)));
        press(groups, R.id.buttonAddCamera);
        Dialog add = ShadowDialog.getLatestDialog();
        type(add.getWindow().getDecorView(), R.id.name, "Yard");
        tick(add.findViewById(R.id.listViewAddCamerasGroup), "Garden");
        tick(add.findViewById(R.id.listViewAddCamerasGroup), "Warehouse");
        add.findViewById(R.id.add).performClick();
        Start.settle(4);
        assertEquals(Set.of("102", "105"), new HashSet<>(cloud.groups().get("Yard")));
        assertTrue(showsText(list, "Yard"));
        // rename, and choose its cameras: Warehouse out, Front door in
        tap(list, "Yard");
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("Yard", text(edit.getWindow().getDecorView(), R.id.name));
        type(edit.getWindow().getDecorView(), R.id.name, "Back yard");
        tick(edit.findViewById(R.id.listViewAddCamerasGroup), "Warehouse");
        tick(edit.findViewById(R.id.listViewAddCamerasGroup), "Front door");
        edit.findViewById(R.id.add).performClick();
        Start.settle(4);
        assertFalse(cloud.groups().containsKey("Yard"));
        assertEquals(Set.of("101", "102"), new HashSet<>(cloud.groups().get("Back yard")));
        // reorder: the first group dragged to the end
        press(groups, R.id.change_order_button);
        Dialog sort = ShadowDialog.getLatestDialog();
        ListView order = sort.findViewById(R.id.list_drag_drop);
        List<String> before = rows(order);
        drag(order, 0, before.size() - 1);
        List<String> after = new ArrayList<>(before.subList(1, before.size()));
        after.add(before.get(0));
        assertEquals(after, rows(order));
        tap(sort.getWindow().getDecorView(), "Done");
        Start.settle(1);
        assertEquals(after, new ArrayList<>(cloud.groups().keySet()));
        // delete
        tick(list, "Back yard");
        press(groups, R.id.buttonDeleteCamera);
        confirm();
        assertEquals("Back yard", param("deleteCameraGroup", "name"));
        assertFalse(cloud.groups().containsKey("Back yard"));
        after.remove("Back yard");
        List<String> shownRows = rows((ListView) settings(main, "Groups").getView().findViewById(R.id.cameras_animateremoval_listview));
        assertFalse(shownRows.contains("Back yard"));
        for (int i = 1; i < after.size(); i++) {
            assertTrue(shownRows.toString(), shownRows.indexOf(after.get(i - 1)) < shownRows.indexOf(after.get(i)));
        }
    }
}
