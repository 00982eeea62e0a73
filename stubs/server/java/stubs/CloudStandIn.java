// Stand-in for the cloud service (not the real one): a small local HTTPS server that the app and the tests talk to.
package stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The cloud service on 127.0.0.1 at a free port, over TLS with the key in the PKCS12 keystore
 * named by the system property stubs.keystore (default target/stub-keystore.p12, password from
 * stubs.keystore.password, default "changeit").
 *
 * <pre>
 * CloudStandIn server = CloudStandIn.start();
 * ... point the app at https://127.0.0.1:{server.port()}/ ...
 * server.requests();   // what it received
 * server.camera("102"); // what the calls made of a camera (its fields and state)
 * server.cameraIdNamed("Garden");  // "102": the id of the camera of that name (null for none)
 * server.camera(server.cameraIdNamed("Porch")).get("MacAddress"); // a wizard-added camera: "02:AB:...", PnpFlag yes, CameraKey, PirLevel
 * server.wireless("103");   // the Wi-Fi it was told to join: {SSID=Shop-WiFi, Band=Bgn, Encryption=WPA2, Password=..., KeyType=...}
 * server.recordings("101"); // its recordings: "start end [locked]"
 * server.notificationSetting("CAMERA_DOWN"); // the first account's alert: IsEnabled, AlertDelay, ...
 * server.notifications();   // the first account's push settings: pushEnabled, lsuDown, lsuDownPeriods, ...
 * server.digestEnabled();   // the first account's daily digest
 * server.zones();           // zone id to name, {1=Home, 2=Shop}
 * server.groups();          // group name to camera ids in sort order, {Entrances=[101, 104], Outdoor=[102]}
 * server.registrations();   // push registrations, imei to registration id
 * server.refuse("setZoneStatus", 503);  // the next setZoneStatus answers an error
 * server.close();
 * </pre>
 */
public final class CloudStandIn implements AutoCloseable {

    /** One request as received: method, path without the leading slash, decoded query and body. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final String body;

        Request(String method, String path, Map<String, String> params, String body) {
            this.method = method;
            this.path = path;
            this.params = Collections.unmodifiableMap(params);
            this.body = body;
        }

        /** The called method's name, the last part of the path (e.g. "login"). */
        public String name() {
            return path.substring(path.lastIndexOf('/') + 1);
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }
    }

    /** An error reply: the code the app reacts to and the text it may show. */
    static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    private final HttpsServer server;
    private final ExecutorService executor;
    private final CloudData data;
    private final CloudApi api;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    /** Method name to the codes its next calls answer with, oldest first. */
    private final Map<String, Deque<Integer>> refusals = new HashMap<>();

    private CloudStandIn(CloudData data) throws Exception {
        this.data = data;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        api = new CloudApi(data, "127.0.0.1", port());
        server.createContext("/", this::exchange);
    }

    /** Starts with the data of stubs/cloud-data.xml on the class path. */
    public static CloudStandIn start() throws Exception {
        try (InputStream in = CloudStandIn.class.getResourceAsStream("/stubs/cloud-data.xml")) {
            if (in == null) {
                throw new IOException("stubs/cloud-data.xml is not on the class path");
            }
            return start(in);
        }
    }

    /** Starts with the given data file. */
    public static CloudStandIn start(InputStream dataFile) throws Exception {
        CloudStandIn standIn = new CloudStandIn(CloudData.load(dataFile));
        standIn.server.start();
        return standIn;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL the app's requests start with. */
    public String baseUrl() {
        return "https://127.0.0.1:" + port() + "/";
    }

    /** A copy of every request received so far, oldest first. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The requests received so far for one method, by name (e.g. "setZoneStatus"). */
    public List<Request> requests(String name) {
        List<Request> list = new ArrayList<>();
        for (Request r : requests()) {
            if (r.name().equals(name)) {
                list.add(r);
            }
        }
        return list;
    }

    /**
     * Makes the next call of the named method (e.g. "setZoneStatus") answer an error with this code
     * instead of doing anything; each refuse queues one more refused call.
     */
    public void refuse(String name, int code) {
        synchronized (refusals) {
            refusals.computeIfAbsent(name, n -> new ArrayDeque<>()).add(code);
        }
    }

    /**
     * What the calls made of a camera, or null for an unknown id: Name, FolderId, its API fields
     * (Brand, Model, Username, Password, GlobalURL, LocalURL, RecordAudio, LiveResolution,
     * NrOfPresets, PnpFlag, MacAddress as "02:AB:CD:EF:01:23", ...), CameraKey (the key addCamera
     * gave it; null for the seeded cameras), PirLevel (setPIRDetectionSettings' pir_level; null
     * until set) and IsAvailable, IsRecording, IsEdgeRecording, Light (OFF, ON, MOTION),
     * GuardTour (yes/no), ImageMode, MountMode, DiskId, the image settings as the API spells them
     * (Rotation "0"/"90"/...; DayNight Auto/Day/Night; Backlight OFF/BLC/HLC/WDR; Exposure
     * Auto/50Hz/60Hz; NightView yes/no; null where the camera has none), Preset.{id} (name) and
     * Output.{id} (on/off).
     */
    public Map<String, String> camera(String id) {
        synchronized (data) {
            CloudData.Camera c = data.cameras.get(id);
            if (c == null) {
                return null;
            }
            Map<String, String> state = new LinkedHashMap<>();
            state.put("Name", c.name);
            state.put("FolderId", c.zoneId);
            state.putAll(c.fields);
            state.put("CameraKey", c.key);
            state.put("PirLevel", c.pirLevel);
            state.put("IsAvailable", c.available ? "yes" : "no");
            state.put("IsRecording", c.recordingNow(System.currentTimeMillis()) ? "yes" : "no");
            state.put("IsEdgeRecording", c.edgeRecording ? "yes" : "no");
            state.put("Light", c.light);
            state.put("GuardTour", c.guardTour ? "yes" : "no");
            state.put("ImageMode", c.imageMode);
            state.put("MountMode", c.mountMode);
            state.put("DiskId", c.diskId);
            state.put("Rotation", c.rotation);
            state.put("DayNight", c.dayNight);
            state.put("Backlight", c.backlight);
            state.put("Exposure", c.exposure);
            state.put("NightView", c.nightView);
            c.presets.forEach((preset, name) -> state.put("Preset." + preset, name));
            c.outputs.forEach((output, on) -> state.put("Output." + output, on));
            return state;
        }
    }

    /**
     * A camera's recordings as the calls left them, oldest first, or null for an unknown id: each
     * "start end" in ms (end "ongoing" while it goes on), with " locked" added while locked.
     */
    public List<String> recordings(String cameraId) {
        synchronized (data) {
            CloudData.Camera c = data.cameras.get(cameraId);
            if (c == null) {
                return null;
            }
            long now = System.currentTimeMillis();
            List<String> list = new ArrayList<>();
            for (CloudData.Recording r : c.recordings) {
                list.add(r.start + " " + (r.going(now) ? "ongoing" : String.valueOf(r.end)) + (r.locked(now) ? " locked" : ""));
            }
            return list;
        }
    }

    /**
     * The Wi-Fi network a camera was told to join (enableWirelessFunctionality, or the data file):
     * SSID, Band, Encryption, Password ("" for None) and KeyType as given; an empty map when it has
     * none, null for an unknown id.
     */
    public Map<String, String> wireless(String cameraId) {
        synchronized (data) {
            CloudData.Camera c = data.cameras.get(cameraId);
            return c == null ? null : new LinkedHashMap<>(c.wireless);
        }
    }

    /** The id of the (first) camera with this name, or null when none has it. */
    public String cameraIdNamed(String name) {
        synchronized (data) {
            for (CloudData.Camera c : data.cameras.values()) {
                if (c.name.equals(name)) {
                    return c.id;
                }
            }
            return null;
        }
    }

    /**
     * The first account's alert setting of a type (CAMERA_DOWN, NO_SD_CARD) as the calls left it,
     * or null: NotificationType, IsEnabled, AlertDelay, RepeatTime, AlertByEmail, AlertByPush.
     */
    public Map<String, String> notificationSetting(String type) {
        synchronized (data) {
            Map<String, String> setting = data.account.alerts.get(type);
            return setting == null ? null : new LinkedHashMap<>(setting);
        }
    }

    /**
     * The first account's mobile notification settings as setNotifications left them: pushEnabled,
     * motion, cameraDown, cameraDownPeriods, lsuDown, lsuDownPeriods (yes/no; periods as h/d/w/m letters).
     */
    public Map<String, String> notifications() {
        synchronized (data) {
            return new LinkedHashMap<>(data.account.notifications);
        }
    }

    /** Whether the first account gets the daily digest. */
    public boolean digestEnabled() {
        synchronized (data) {
            return data.account.digest;
        }
    }

    /** Every zone, id to name, in id order. */
    public Map<String, String> zones() {
        synchronized (data) {
            Map<String, String> zones = new LinkedHashMap<>();
            data.zones.values().forEach(z -> zones.put(z.id, z.name));
            return zones;
        }
    }

    /** Every camera group, name to its camera ids, in sort order. */
    public Map<String, List<String>> groups() {
        synchronized (data) {
            Map<String, List<String>> groups = new LinkedHashMap<>();
            data.sortedGroups().forEach(g -> groups.put(g.name, new ArrayList<>(g.cameraIds)));
            return groups;
        }
    }

    /** A zone's profile (ARMED, SILENT, DISARMED, PRIVATE, CUSTOM), or null for an unknown id. */
    public String zoneProfile(String id) {
        synchronized (data) {
            CloudData.Zone z = data.zones.get(id);
            return z == null ? null : z.profile;
        }
    }

    /** Every PTZ move made so far, oldest first: "101 Up", "101 center 320,180 in 640x360", "101 preset 2". */
    public List<String> ptzMoves() {
        synchronized (data) {
            return new ArrayList<>(data.ptzMoves);
        }
    }

    /**
     * The push registrations as addAndroidRegistrationId left them (and deleteRegistrationId
     * removed them): device id (imei, "" when the app sent none) to registration id.
     */
    public Map<String, String> registrations() {
        synchronized (data) {
            return new LinkedHashMap<>(data.registrations);
        }
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The TLS context with the stand-ins' key pair (its SAN names 127.0.0.1, localhost and support.example). */
    static SSLContext tls() throws Exception {
        String path = System.getProperty("stubs.keystore", "target/stub-keystore.p12");
        char[] password = System.getProperty("stubs.keystore.password", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            Map<String, String> params = query(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Request request = new Request(ex.getRequestMethod(), path, params, body);
            requests.add(request);

            Xml out = new Xml();
            int code = 200;
            try {
                CloudApi.Raw raw = api.raw(path);
                CloudApi.Method method = api.method(path);
                if (raw == null && method == null) {
                    System.err.println("cloud stand-in: no handler for " + path);
                    throw new ApiError(404, "Unknown method " + path);
                }
                synchronized (data) {
                    if (!CloudApi.OPEN.contains(path)) {
                        api.checkSession(params);
                    }
                }
                Integer refused;
                synchronized (refusals) {
                    Deque<Integer> codes = refusals.get(request.name());
                    refused = codes == null ? null : codes.poll();
                }
                if (refused != null) {
                    throw new ApiError(refused, "Refused for the test");
                }
                if (raw != null) {
                    raw.handle(request, ex);
                    return;
                }
                synchronized (data) {
                    out.empty("Ok");
                    method.handle(request, out);
                }
            } catch (ApiError e) {
                code = e.code;
                out = new Xml().leaf("Error", e.getMessage());
            }
            send(ex, "text/xml; charset=US-ASCII", out.envelope(code).getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            e.printStackTrace();
            String text = new Xml().leaf("Error", "Stand-in failure: " + e).envelope(500);
            send(ex, "text/xml; charset=US-ASCII", text.getBytes(StandardCharsets.US_ASCII));
        } finally {
            ex.close();
        }
    }

    /** Replies always with HTTP 200, as the app expects. */
    static void send(HttpExchange ex, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }
}
