package com.dalvarix.android.addcamera;

import static com.dalvarix.android.Screen.press;
import static com.dalvarix.android.Screen.text;
import static com.dalvarix.android.Screen.type;
import static com.dalvarix.android.Screen.shownAt;
import static com.dalvarix.android.Screen.select;
import static com.dalvarix.android.Screen.find;
import static com.dalvarix.android.Screen.open;
import static com.dalvarix.android.Screen.shown;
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
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.CloudTest;
import com.prosegur.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.CameraStandIn;
import stubs.Start;

/** The plug-and-play wizard and a camera's Wi-Fi, against the cloud and camera stand-ins (jobs F1-F2). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class AddCameraWizardTest extends CloudTest {

    private static final String TABLET = "w1024dp-h640dp-land-mdpi";
    /**
     * An i-PRO model of the data file (PANASONIC WV-SX130, apiType iPro). The cloud-camera models
     * (BL-VX210 as K-EX210) never ask for a password: LoginCameraFragment hides the fields and
     * sends the fixed admin/12345, so a wrong password can only be given on this path.
     */
    private static final String MODEL = "WV-SX130";
    /** Not the factory password, so the wizard's probe with admin/12345 fails and the login asks. */
    private static final String PASSWORD = "Cam-pass-7";
    /** The data file's WirelessNetwork entries, as getAvailableNetworks lists them. */
    private static final List<String> NETWORKS = List.of("Shop-WiFi", "Office 2G", "Old-Printer-Net", "Guest");

    private CameraStandIn camera;

    @Before
    public void startCamera() throws Exception {
        camera = CameraStandIn.start("Side gate", MODEL, "admin", PASSWORD, 0);
        Start.wifiOn(app);
    }

    @After
    public void stopCamera() {
        camera.close();
    }

    @Test
    public void f1PhoneWizardFindsTheCameraRefusesAWrongPasswordAndRegistersIt() throws Exception {
        // This camera's owner chose the user name "gatekeeper" rather than the factory's admin.
        camera.close();
        camera = CameraStandIn.start("Side gate", MODEL, "gatekeeper", PASSWORD, 0);
        FragmentTabsActivity main = Start.signedIn(app).get();
        View added = addThroughTheWizard(main, "Porch", "gatekeeper", true);

        String id = cloud.cameraIdNamed("Porch");
        assertNotNull("not in the cloud: " + cloud.requests("addCamera"), id);
        // Not taken for an unauthorized camera and removed as stranded.
        assertTrue(cloud.requests("deleteCameraUnauthorized").isEmpty());
        Map<String, String> registered = cloud.camera(id);
        assertEquals(zoneId("Shop"), registered.get("FolderId"));
        assertEquals(MODEL, registered.get("Model"));
        assertEquals("gatekeeper", registered.get("Username"));
        assertEquals(PASSWORD, registered.get("Password"));
        assertEquals(camera.mac().replace('-', ':'), registered.get("MacAddress"));
        assertEquals("yes", registered.get("PnpFlag"));
        // The local URL the controller sends is http://<scan host>:<scan port>.
        assertEquals("http://127.0.0.1:" + camera.httpPort(), registered.get("LocalURL"));

        // The camera holds the cloud settings that the controller gave it through its Set CGIs.
        Map<String, String> settings = camera.settings();
        assertEquals("gatekeeper", settings.get("ID"));
        assertEquals(PASSWORD, settings.get("Pass"));
        assertEquals(id, settings.get("RID"));
        assertEquals("1", settings.get("RHttpEnable"));
        assertEquals("1", settings.get("RSaveEnable"));
        assertFalse(settings.get("RPassword").isEmpty());
        // RHttpHost and RHttpPort are cut from the stand-in's getPnPURL reply.
        assertEquals("127.0.0.1", settings.get("RHttpHost"));
        assertEquals(String.valueOf(cloud.port()), settings.get("RHttpPort"));

        assertEquals("Porch", text(added, R.id.informationNameCam));
        assertEquals("Shop", text(added, R.id.informationFolderName));
        assertNotNull(shownView(added, R.id.go_to_live));
        assertNotNull(shownView(added, R.id.go_to_live_list));
        assertNotNull(shownView(added, R.id.add_new_camera));
        // getCamera says SupportsWirelessMode for this model, so the Wi-Fi row shows.
        assertNotNull(shownView(added, R.id.settings_wireles_camera));
    }

    @Test
    public void f1ConsumerCameraTakesTheUserNameChosenAtItsFirstLogin() throws Exception {
        camera.close();
        camera = CameraStandIn.start("Side gate", "BL-CX20", "root123", "admin123", 0);
        FragmentTabsActivity main = Start.signedIn(app).get();
        press(openSettings(main), R.id.add_camera_button);
        assertTrue(waitFor(3, () -> step(main) instanceof WifiEnableFragment));
        press(step(main).getView(), R.id.ok);
        assertTrue(waitFor(3, () -> step(main) instanceof CameraScanFragment));
        ListView found = step(main).getView().findViewById(R.id.list_view_camera_scanner);
        assertTrue(waitFor(15, () -> find(found, v -> v.getParent() == found && withText(v, "BL-CX20") != null) != null));
        View row = find(found, v -> v.getParent() == found && withText(v, "BL-CX20") != null);
        found.performItemClick(row, found.getPositionForView(row), found.getItemIdAtPosition(found.getPositionForView(row)));
        assertTrue(waitFor(5, () -> step(main) instanceof LoginCameraFragment));
        View login = step(main).getView();
        type(login, R.id.username, "gatekeeper");
        type(login, R.id.password, PASSWORD);
        type(login, R.id.confirm_password, PASSWORD);
        press(login, R.id.add);
        assertTrue(waitFor(5, () -> camera.requests().stream().anyMatch(r -> r.startsWith("/Set?Func=Admin"))));
        assertEquals("gatekeeper", camera.settings().get("ID"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void f1TabletWizardRunsInTheDialogAndRegistersTheCamera() throws Exception {
        FragmentTabsActivity main = Start.signedIn(app).get();
        View added = addThroughTheWizard(main, "Porch", "admin", false);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("dialog_container"));
        String id = cloud.cameraIdNamed("Porch");
        assertNotNull(id);
        assertEquals(zoneId("Shop"), cloud.camera(id).get("FolderId"));
        assertEquals(id, camera.settings().get("RID"));
        assertEquals("Porch", text(added, R.id.informationNameCam));
        assertNotNull(shownView(added, R.id.go_to_live));
        assertNotNull(shownView(added, R.id.add_new_camera));
    }

    @Test
    public void f2PhoneWifiSettingsListTheCloudsNetworksAndApplyTheChosenOne() throws Exception {
        FragmentTabsActivity main = Start.signedIn(app).get();
        openSettings(main);
        tap(shown(main).getView(), "Cameras");
        tap(shown(main).getView().findViewById(R.id.cameras_animateremoval_listview), "Garden");
        // A wireless camera asks which settings: 0 General, 1 Wireless settings.
        ListView choice = ShadowDialog.getLatestDialog().findViewById(R.id.list_view_settings_cameras);
        assertNotNull(withText(choice.getChildAt(1), main.getString(R.string.wireless_settings_wizard)));
        choice.performItemClick(choice.getChildAt(1), 1, 1);
        assertTrue(waitFor(3, () -> step(main) instanceof WifiSettingsFragment));

        View wifi = step(main).getView();
        Spinner networks = wifi.findViewById(R.id.network_name_wizard);
        // getCameraServer, then getAvailableNetworks, isWirelessEnabled (and getWirelessInfo) on the server it names
        assertTrue("no networks: " + cloud.requests(), waitFor(8, () -> networks.getCount() > 1));
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < networks.getCount(); i++) {
            listed.add(shownAt(networks, i));
        }
        // "Other network" (typed in) first, then the networks the camera sees, as the cloud reports them.
        assertEquals(main.getString(R.string.other_name_wifi_wizard), listed.remove(0));
        assertEquals(NETWORKS, listed);
        // Choosing a network sets its band and encryption (Shop-WiFi: Bgn, WPA2) and asks for its password.
        select(wifi, R.id.network_name_wizard, "Shop-WiFi");
        assertEquals("Bgn", shownAt(wifi.findViewById(R.id.network_band_wizard), -1));
        assertEquals("WPA2", shownAt(wifi.findViewById(R.id.network_encriptation_wizard), -1));
        assertNotNull(shownView(wifi, R.id.network_password_wizard));
        type(wifi, R.id.network_password_wizard, "Home-wifi-99");
        press(wifi, R.id.add);
        assertTrue(waitFor(5, () -> dialogShows(main.getString(R.string.info_wireless_setting_camera_ok))));

        Map<String, String> set = cloud.wireless(cloud.cameraIdNamed("Garden"));
        assertEquals("Shop-WiFi", set.get("SSID"));
        assertEquals("Bgn", set.get("Band"));
        assertEquals("WPA2", set.get("Encryption"));
        assertEquals("Home-wifi-99", set.get("Password"));
    }

    /**
     * Settings → add camera → start → the scan's row of the camera stand-in → its login as user (a wrong
     * password first, when asked) → its snapshot → name and zone "Shop" → added; the added screen.
     */
    private View addThroughTheWizard(FragmentTabsActivity main, String name, String user, boolean wrongFirst) throws Exception {
        press(openSettings(main), R.id.add_camera_button);
        assertTrue(waitFor(3, () -> step(main) instanceof WifiEnableFragment));
        View start = step(main).getView();
        // Wi-Fi is on, so the button starts the wizard rather than opening the system's Wi-Fi picker.
        assertEquals(main.getString(R.string.start_wizard), text(start, R.id.ok));
        press(start, R.id.ok);
        assertTrue(waitFor(3, () -> step(main) instanceof CameraScanFragment));

        ListView found = step(main).getView().findViewById(R.id.list_view_camera_scanner);
        assertTrue("the scan lists no " + MODEL + "; camera got " + camera.requests(), waitFor(15, () -> row(found) != null));
        View row = row(found);
        assertEquals("Panasonic", text(row, R.id.brand_field));
        assertEquals(camera.mac().replace('-', ':'), text(row, R.id.mac_field));
        assertEquals("http://127.0.0.1", text(row, R.id.url_field));
        assertEquals(String.valueOf(camera.httpPort()), text(row, R.id.port_field));
        assertTrue(camera.requests().contains("hello"));
        int at = found.getPositionForView(row);
        found.performItemClick(row, at, found.getItemIdAtPosition(at));
        assertTrue(waitFor(5, () -> step(main) instanceof LoginCameraFragment));

        // The camera refused admin/12345, so the login asks for its user and password, with no confirmation.
        View login = step(main).getView();
        assertNotNull(shownView(login, R.id.password));
        assertNull(shownView(login, R.id.confirm_password));
        type(login, R.id.username, user);
        if (wrongFirst) {
            long checks = count("/live/index.html");
            type(login, R.id.password, "Wrong-pass-1");
            press(login, R.id.add);
            // A 401 with a body gives "not logged in" (a failed connection would give error_adding_camera).
            assertTrue(waitFor(5, () -> dialogShows(main.getString(R.string.scan_not_login))));
            assertEquals("the camera was asked once more (and answered 401)", checks + 1, count("/live/index.html"));
            assertEquals(PASSWORD, camera.settings().get("Pass"));
            assertTrue(step(main) instanceof LoginCameraFragment);
            // The dialog's only button (OK) leaves for the manual form; back closes it and keeps the login.
            ShadowDialog.getLatestDialog().onBackPressed();
            Start.settle(1);
        }
        type(login, R.id.password, PASSWORD);
        press(login, R.id.add);
        assertTrue(waitFor(5, () -> step(main) instanceof SnapShotsFragment));

        View shot = step(main).getView();
        assertEquals("Panasonic", text(shot, R.id.informationCam));
        assertEquals(MODEL, text(shot, R.id.informationCam1));
        assertTrue("no snapshot; camera got " + camera.requests(), waitFor(6, () -> shownView(shot, R.id.snapshot_capture) != null));
        assertTrue(((ImageView) shot.findViewById(R.id.snapshot_capture)).getDrawable() instanceof BitmapDrawable);
        assertTrue(camera.requests().contains("/cgi-bin/snapshot.cgi"));
        press(shot, R.id.confirm_snapshot);
        assertTrue(waitFor(3, () -> step(main) instanceof AddCameraFragment));

        View form = step(main).getView();
        // The name field (id "username" in this layout) starts as brand and model.
        assertEquals("Panasonic " + MODEL, text(form, R.id.username));
        type(form, R.id.username, name);
        select(form, R.id.folder_spinner, "Shop");
        press(form, R.id.add);
        assertTrue("not added; cloud got " + cloud.requests(), waitFor(20, () -> step(main) instanceof CameraAddedFragmentFactory));
        Start.settle(2);
        return step(main).getView();
    }

    /** Opens Settings from the drawer's fifth entry (phone) or the side menu (tablet); its view. */
    private static View openSettings(FragmentTabsActivity main) throws Exception {
        if (main.findViewById(R.id.menuListView) != null) {
            open(main, 4);
        } else {
            main.findViewById(R.id.item_menu_settings).performClick();
            Start.settle(3);
        }
        return shown(main).getView();
    }

    /** The wizard's screen: in the add-camera dialog (tablet), else in the main screen's container. */
    private static Fragment step(FragmentTabsActivity main) {
        Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("dialog_container");
        return dialog != null
                ? dialog.getChildFragmentManager().findFragmentById(R.id.container)
                : main.getSupportFragmentManager().findFragmentById(R.id.fragments_container);
    }

    /** Lets the app and the stand-ins work, a second at a time, until this holds or the seconds are up. */
    private static boolean waitFor(int seconds, BooleanSupplier done) throws Exception {
        for (int i = 0; i < seconds && !done.getAsBoolean(); i++) {
            Start.settle(1);
        }
        return done.getAsBoolean();
    }

    /** The scan list's row that shows the stand-in's model, or null. */
    private static View row(ListView list) {
        return find(list, v -> v.getParent() == list && withText(v, MODEL) != null);
    }

    private long count(String request) {
        return camera.requests().stream().filter(request::equals).count();
    }

    private String zoneId(String name) {
        return cloud.zones().entrySet().stream().filter(z -> z.getValue().equals(name)).map(Map.Entry::getKey).findFirst().orElse("none");
    }

            private static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView(), new ArrayList<>()).contains(text);
    }

}
