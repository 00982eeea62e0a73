// The start: runs the app the way a phone runs it, under Robolectric, against the stand-ins here.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.activity.LoginActivity;
import com.zenvalin.camera_sniffer_android_lib.upnp_sniffer.BrowserUpnpService;
import com.prosegur.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the cloud stand-in and a camera stand-in on the local network (the device on Wi-Fi at
 * 127.0.0.1), points the app at the cloud through its own "commons" preferences, launches
 * the manifest's launcher activity and follows each activity it starts, writing a PNG of each
 * screen into target/screens/. With -Demail and -Dpassword it signs in through the login form.
 * -Dqualifiers=... gives another device (README: the tablet line).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class Start {

    private static final Map<Class<? extends Service>, Service> services = new HashMap<>();
    private static Application servicesOf;
    private static int startId;

    private final File screens = new File("target/screens");
    private int shown;

    @Test
    public void run() throws Exception {
        String qualifiers = System.getProperty("qualifiers");
        if (qualifiers != null) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        screens.mkdirs();
        try (CloudStandIn cloud = CloudStandIn.start(); CameraStandIn camera = CameraStandIn.start("Porch", "BL-VX210");
                TicketStandIn tickets = TicketStandIn.start()) {
            Application app = RuntimeEnvironment.getApplication();
            pointAt(app, cloud.port());
            wifiOn(app);
            Activity screen = show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            for (Intent next = waitForNext(app, 15); next != null; next = waitForNext(app, 15)) {
                screen = show(next);
                if (screen.findViewById(R.id.emailEdit) != null && System.getProperty("email") != null) {
                    signIn(screen, System.getProperty("email"), System.getProperty("password"));
                    save(screen);
                }
            }
        }
    }

    /** What the server dialog writes, read back by the app as at its next start. */
    public static void pointAt(Application app, int port) {
        app.getSharedPreferences("commons", 0).edit()
                .putString(CameraManager.hostKey, "127.0.0.1")
                .putString("default_https", String.valueOf(port))
                .putString("default_http", String.valueOf(port))
                .putString("default_rtsp", String.valueOf(port))
                .commit();
        ((CameraManager) app).loadServerConfig();
    }

    /**
     * The system's part for the add-camera wizard: the device is on Wi-Fi with the address
     * 127.0.0.1 (so the discovery hello goes to 127.0.0.255), and binding the UPnP browser service
     * hands over the binder of its one instance, so the connection's onServiceConnected runs.
     */
    public static void wifiOn(Application app) throws Exception {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(info).setSSID("stand-in");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        Intent upnp = new Intent(app, BrowserUpnpService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(upnp.getComponent(), serviceFor(app, upnp).onBind(upnp));
    }

    /** Types the credentials into the login form and presses sign-in, as a user does. */
    public static void signIn(Activity login, String email, String password) throws InterruptedException {
        ((TextView) login.findViewById(R.id.emailEdit)).setText(email);
        ((TextView) login.findViewById(R.id.passwordEdit)).setText(password);
        login.findViewById(R.id.table_row_layout).performClick();
        settle(2);
    }

    /** Signs in through the login form as the test account and sets up the main screen that it opens. */
    public static ActivityController<FragmentTabsActivity> signedIn(Application app) throws Exception {
        signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "demo.user@example.com", "Demo-Pass-1");
        ActivityController<FragmentTabsActivity> main = Robolectric.buildActivity(FragmentTabsActivity.class, waitForNext(app, 10)).setup().visible();
        settle(2);
        return main;
    }

    private Activity show(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        settle(3);
        save(activity);
        return activity;
    }

    /** Runs the main looper while the app's worker threads answer, for about the given seconds. */
    public static void settle(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            runStartedServices();
            makeSurfacesAvailable();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /**
     * The system's part for TextureViews: each one shown in a window gets its surface once, through
     * its listener, as the display would make it available on a device.
     */
    public static void makeSurfacesAvailable() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            makeSurfacesAvailable(windows.getRootView(name));
        }
    }

    /** The surface that the run gave this view, or null. */
    public static SurfaceTexture surfaceOf(TextureView view) {
        return ShadowTextureView.textureOf(view);
    }

    private static void makeSurfacesAvailable(View view) {
        if (view instanceof TextureView) {
            TextureView.SurfaceTextureListener listener = ((TextureView) view).getSurfaceTextureListener();
            if (listener != null && surfaceOf((TextureView) view) == null) {
                SurfaceTexture surface = new SurfaceTexture(false);
                ShadowTextureView.handOver((TextureView) view, surface);
                listener.onSurfaceTextureAvailable(surface, Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            makeSurfacesAvailable(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * The system's part: each service that the app started runs, one instance per class, created
     * on its first start, as startService would run it on a device. (Robolectric also lists the
     * intent of each bindService here; the UPnP service's onStartCommand is Service's, a no-op.)
     */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            serviceFor(app, intent).onStartCommand(intent, 0, ++startId);
        }
    }

    /** The one instance of the intent's service class in this application, created on first use. */
    private static Service serviceFor(Application app, Intent intent) {
        if (servicesOf != app) {
            servicesOf = app;
            services.clear();
        }
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = services.get(type);
            if (service == null) {
                service = Robolectric.buildService(type, intent).create().get();
                services.put(type, service);
            }
            return service;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Intent waitForNext(Application app, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            runStartedServices();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        return null;
    }

    private void save(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(screens, String.format("%02d-%s.png", ++shown, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
