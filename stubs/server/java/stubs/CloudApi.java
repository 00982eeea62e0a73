// Stand-in for the cloud service (not the real one): one small handler per API method, answering from CloudData.
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;

import stubs.CloudData.Account;
import stubs.CloudData.Camera;
import stubs.CloudData.Group;
import stubs.CloudData.Zone;
import stubs.CloudStandIn.ApiError;
import stubs.CloudStandIn.Request;

/**
 * The API methods by path. A method writes its payload into the reply (the stand-in has already
 * written &lt;Ok/&gt;) or throws ApiError for an error reply. To add one: write a handler and
 * register it in the constructor.
 */
final class CloudApi {

    interface Method {
        void handle(Request call, Xml out) throws ApiError;
    }

    /** A path answered with something other than an XML envelope (images, streams). */
    interface Raw {
        void handle(Request call, HttpExchange ex) throws IOException;
    }

    /** Paths that need no session. */
    static final Set<String> OPEN = Set.of("api/user/login", "api/user/resetPassword");
    static final Set<String> PROFILES = Set.of("ARMED", "SILENT", "DISARMED", "PRIVATE", "CUSTOM");

    // Error codes as the app reads them (see ServerCallTask.handleErrorResponse and LoginFragment).
    static final int BAD_REQUEST = 400, NOT_FOUND = 404, WRONG_PASSWORD = 423, UNKNOWN_EMAIL = 454, UNAVAILABLE = 503;

    private final Map<String, Method> methods = new HashMap<>();
    private final Map<String, Raw> raws = new HashMap<>();
    private final Map<String, byte[]> snapshots = new HashMap<>();
    private final CloudData data;
    private final String host;
    private final int port;

    CloudApi(CloudData data, String host, int port) {
        this.data = data;
        this.host = host;
        this.port = port;
        on("api/user/", "login", this::login);
        on("api/user/", "logout", this::logout);
        on("api/user/", "saveLoginDetails", this::saveLoginDetails);
        on("api/user/", "resetPassword", this::resetPassword);
        on("api/account/", "getAccountInfo", this::getAccountInfo);
        on("api/account/", "getLocalServerInfoIPhone", (call, out) -> out.open("LocalServerInfo").close());
        on("api/account/", "getAccountDetails", this::getAccountDetails);
        on("api/account/", "getClvrOptionsCamerasInfo", this::getClvrOptionsCamerasInfo);
        on("api/account/", "getCurrentTime", (call, out) -> out.leaf("CurrentTime", System.currentTimeMillis()));
        on("api/mobile/", "getNotifications", this::getNotifications);
        on("api/mobile/", "setNotifications", this::setNotifications);
        on("api/mobile/", "addAndroidRegistrationId", this::addAndroidRegistrationId);
        on("api/mobile/", "deleteRegistrationId", (call, out) -> data.registrations.remove(call.params.getOrDefault("imei", "")));
        on("api/camera/", "getCameras", this::getCameras);
        on("api/camera/", "getCameraGroups", this::getCameraGroups);
        on("api/camera/", "getCamerasStatusOverview", this::getCamerasStatusOverview);
        on("api/zones/", "getZones", this::getZones);
        on("api/zones/", "setZoneStatus", this::setZoneStatus);
        raws.put("api/snapshots/getSnapshot", this::getSnapshot);
    }

    private void on(String servicePath, String name, Method method) {
        methods.put(servicePath + name, method);
    }

    Method method(String path) {
        return methods.get(path);
    }

    Raw raw(String path) {
        return raws.get(path);
    }

    /** A call needs the session_id that login issued, with the user_id it was issued to. */
    void checkSession(Map<String, String> params) throws ApiError {
        String user = data.sessions.get(params.getOrDefault("session_id", ""));
        if (user == null || !user.equals(params.get("user_id"))) {
            throw new ApiError(305, "session has expired");
        }
    }

    private static String need(Request call, String name) throws ApiError {
        String value = call.params.get(name);
        if (value == null || value.isEmpty()) {
            throw new ApiError(BAD_REQUEST, "Missing parameter " + name);
        }
        return value;
    }

    private static String yesNo(boolean b) {
        return b ? "yes" : "no";
    }

    // ---- api/user/

    private void login(Request call, Xml out) throws ApiError {
        Account a = data.accountByEmail(call.params.getOrDefault("email", "").trim());
        if (a == null) {
            throw new ApiError(UNKNOWN_EMAIL, "Unknown user");
        }
        if (!a.password.equals(call.params.get("password"))) {
            throw new ApiError(WRONG_PASSWORD, "Wrong e-mail or password");
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        data.sessions.put(session, a.id);
        out.leaf("UserId", a.id).leaf("SessionId", session)
                .open("Server").leaf("ServerIp", host).leaf("HttpPort", port).leaf("HttpsPort", port).close();
    }

    private void logout(Request call, Xml out) {
        data.sessions.remove(call.params.get("session_id"));
    }

    private void saveLoginDetails(Request call, Xml out) throws ApiError {
        need(call, "os");
        need(call, "platform");
        String device = need(call, "device_type");
        if (!device.equals("Tablet") && !device.equals("Mobile")) {
            throw new ApiError(BAD_REQUEST, "Unknown device_type " + device);
        }
    }

    private void resetPassword(Request call, Xml out) throws ApiError {
        String email = need(call, "email").trim();
        if (data.accountByEmail(email) == null) {
            throw new ApiError(UNKNOWN_EMAIL, "Unknown e-mail address");
        }
        data.passwordResets.add(email);
    }

    // ---- api/account/

    private void getAccountInfo(Request call, Xml out) {
        Account a = data.accountOf(call.params);
        out.open("AccountInfo").leaf("AccountGroup", a.group).leaf("TimeZone", a.timeZone).leaf("IsAdmin", yesNo(a.admin))
                .open("ServerInfo").leaf("GlobalIp", host).leaf("HttpPort", port).leaf("HttpsPort", port).close();
        out.open("Modules");
        a.modules.forEach((name, value) -> out.open("Module").leaf("ModuleName", name).leaf("ModuleValue", value).close());
        out.close().open("Rights");
        a.rights.forEach(out::leaf);
        out.close().open("PartnerModules");
        a.partnerModules.forEach(name -> out.open("Module").leaf("ModuleName", name).close());
        out.close().close();
    }

    private void getAccountDetails(Request call, Xml out) {
        Account a = data.accountOf(call.params);
        out.open("AccountDetails").leaf("FirstName", a.firstName).leaf("Telephone", a.telephone).leaf("Email", a.email).close();
    }

    private void getClvrOptionsCamerasInfo(Request call, Xml out) {
        out.open("ClvrOptionCamerasInfoSet");
        data.accountOf(call.params).clvrOptions.forEach((option, max) ->
                out.open("ClvrOptionCamerasInfo").leaf("ClvrOption", option).leaf("MaxCameras", max).close());
        out.close();
    }

    // ---- api/mobile/

    private void getNotifications(Request call, Xml out) {
        out.open("Notifications");
        data.accountOf(call.params).notifications.forEach(out::leaf);
        out.close();
    }

    /** Takes either form the app sends: the login sync (motion, camera_down, ...) or the settings screen (push_enabled, ...). */
    private void setNotifications(Request call, Xml out) throws ApiError {
        String[][] names = {{"push_enabled", "pushEnabled"}, {"motion", "motion"}, {"camera_down", "cameraDown"},
                {"lsu_down", "lsuDown"}, {"camera_periods", "cameraDownPeriods"}, {"lsu_periods", "lsuDownPeriods"}};
        Map<String, String> changes = new HashMap<>();
        for (String[] n : names) {
            String value = call.params.get(n[0]);
            if (value != null) {
                boolean ok = n[0].endsWith("periods") ? value.matches("[hdwm]*") : value.matches("yes|no");
                if (!ok) {
                    throw new ApiError(BAD_REQUEST, "Bad value for " + n[0]);
                }
                changes.put(n[1], value);
            }
        }
        data.accountOf(call.params).notifications.putAll(changes);
    }

    private void addAndroidRegistrationId(Request call, Xml out) throws ApiError {
        data.registrations.put(call.params.getOrDefault("imei", ""), need(call, "registration_id"));
    }

    // ---- api/camera/ and api/zones/

    private void getCameras(Request call, Xml out) {
        out.open("Cameras");
        for (Camera c : data.cameras.values()) {
            Zone zone = data.zones.get(c.zoneId);
            out.open("Camera").leaf("CameraId", c.id).leaf("Name", c.name).leaf("FolderId", c.zoneId)
                    .leaf("Profile", zone == null ? null : zone.profile).leaf("IsAvailable", yesNo(c.available))
                    .leaf("NrOfPresets", c.presets.size());
            c.fields.forEach(out::leaf);
            if (!c.presets.isEmpty()) {
                out.open("Presets");
                c.presets.forEach((id, name) -> out.open("Preset").leaf("PresetId", id).leaf("Name", name).close());
                out.close();
            }
            out.open("RecordingServer").leaf("GlobalIp", host).leaf("HttpPort", port).leaf("HttpsPort", port)
                    .leaf("MotionPort", port).leaf("RtspPort", port).close();
            out.close();
        }
        out.close();
    }

    private void getCameraGroups(Request call, Xml out) {
        List<Group> groups = new ArrayList<>(data.groups.values());
        groups.sort(Comparator.comparingInt((Group g) -> g.sortIndex));
        out.open("CameraGroups");
        for (Group g : groups) {
            out.open("CameraGroup").leaf("CameraGroupId", g.id).leaf("Name", g.name).leaf("SortIndex", g.sortIndex);
            g.cameraIds.forEach(id -> out.leaf("CameraId", id));
            out.close();
        }
        out.close();
    }

    private void getCamerasStatusOverview(Request call, Xml out) {
        out.open("Cameras");
        for (Camera c : data.cameras.values()) {
            String password = c.fields.get("Password");
            out.open("Camera").leaf("CameraId", c.id).leaf("IsAvailable", yesNo(c.available))
                    .leaf("IsRecording", yesNo(c.available && c.recording)).leaf("IsEdgeRecording", yesNo(c.edgeRecording))
                    .leaf("IsPasswordKnown", yesNo(password != null && !password.isEmpty())).close();
        }
        out.close();
    }

    private void getZones(Request call, Xml out) {
        out.open("Zones");
        for (Zone z : data.zones.values()) {
            out.open("Zone").leaf("ZoneId", z.id).leaf("Name", z.name).leaf("Profile", z.profile);
            data.camerasInZone(z.id).forEach(c -> out.open("Cameras").leaf("CameraId", c.id).close());
            out.close();
        }
        out.close();
    }

    private void setZoneStatus(Request call, Xml out) throws ApiError {
        Zone zone = data.zones.get(need(call, "zone_id"));
        String status = need(call, "status");
        if (zone == null) {
            throw new ApiError(NOT_FOUND, "Unknown zone");
        }
        if (!PROFILES.contains(status)) {
            throw new ApiError(BAD_REQUEST, "Unknown status " + status);
        }
        zone.profile = status;
    }

    // ---- api/snapshots/ (a JPEG, not an envelope)

    private void getSnapshot(Request call, HttpExchange ex) throws IOException {
        byte[] jpeg;
        try {
            synchronized (data) {
                checkSession(call.params);
                Camera c = data.cameras.get(call.params.getOrDefault("camera_id", ""));
                if (c == null) {
                    throw new ApiError(NOT_FOUND, "Unknown camera");
                }
                if (!c.available) {
                    throw new ApiError(UNAVAILABLE, "Camera is not available");
                }
                String size = call.params.getOrDefault("resolution", "360x270");
                if (!size.matches("\\d{1,4}x\\d{1,4}")) {
                    throw new ApiError(BAD_REQUEST, "Bad resolution " + size);
                }
                jpeg = snapshots.computeIfAbsent(c.id + "@" + size, key -> jpeg(c.colour, size));
            }
        } catch (ApiError e) {
            String text = new Xml().leaf("Error", e.getMessage()).envelope(e.code);
            CloudStandIn.send(ex, "text/xml; charset=US-ASCII", text.getBytes(StandardCharsets.US_ASCII));
            return;
        }
        CloudStandIn.send(ex, "image/jpeg", jpeg);
    }

    /** A solid-colour JPEG of the given size (e.g. "200x150"). */
    private static byte[] jpeg(String colour, String size) {
        String[] wh = size.split("x");
        int w = Math.min(1920, Math.max(1, Integer.parseInt(wh[0]))), h = Math.min(1080, Math.max(1, Integer.parseInt(wh[1])));
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour == null || colour.isEmpty() ? Color.GRAY : Color.decode(colour));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
