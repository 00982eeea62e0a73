// Stand-in for the cloud service (not the real one): one small handler per API method, answering from CloudData.
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;

import stubs.CloudData.Account;
import stubs.CloudData.Camera;
import stubs.CloudData.Group;
import stubs.CloudData.Model;
import stubs.CloudData.Network;
import stubs.CloudData.Recording;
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

    /** A path answered with something other than an XML envelope (images, streams); an ApiError comes before any reply. */
    interface Raw {
        void handle(Request call, HttpExchange ex) throws IOException, ApiError;
    }

    /** Paths that need no session. */
    static final Set<String> OPEN = Set.of("api/user/login", "api/user/resetPassword");
    static final Set<String> PROFILES = Set.of("ARMED", "SILENT", "DISARMED", "PRIVATE", "CUSTOM");

    // Error codes as the app reads them (see ServerCallTask.handleErrorResponse and LoginFragment).
    static final int BAD_REQUEST = 400, NOT_FOUND = 404, WRONG_PASSWORD = 423, UNKNOWN_EMAIL = 454, UNAVAILABLE = 503;
    // The add-camera form's refusals (ServerCallTask shows a fixed message for each).
    static final int BAD_URL = 419, NAME_NOT_ALLOWED = 420, BAD_CREDENTIALS = 422, BAD_LOCAL_URL = 451;
    /** The characters the app allows in camera, zone and group names and in camera credentials. */
    static final String NAME_CHARS = "[ \\p{L}0-9_'&-]+";
    /** A camera URL: an optional http(s):// scheme, a host, an optional port and path. */
    static final String CAMERA_URL = "(?i)(https?://)?[a-z0-9]([a-z0-9.-]*[a-z0-9])?(:\\d{1,5})?(/\\S*)?";
    /** The alert types of the notification settings, and the pattern of each of their fields in order. */
    static final String ALERT_TYPES = "CAMERA_DOWN|NO_SD_CARD";
    static final String[][] ALERT_FIELDS = {{"NotificationType", ALERT_TYPES}, {"IsEnabled", "yes|no"},
            {"AlertDelay", "\\d{1,5}"}, {"RepeatTime", "\\d{1,5}"}, {"AlertByEmail", "yes|no"}, {"AlertByPush", "yes|no"}};
    /**
     * The image options every camera with image settings offers, in the order of the labels the
     * camera settings screen shows for them (Auto/Day/Night; Off/BLC/HLC/WDR; Auto/50 Hz/60 Hz,
     * or 50 Hz/60 Hz without Auto).
     */
    static final List<String> DAY_NIGHT = List.of("Auto", "Day", "Night"), BACKLIGHT = List.of("OFF", "BLC", "HLC", "WDR"),
            EXPOSURE = List.of("Auto", "50Hz", "60Hz");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    static final long DAY_MS = 86_400_000L;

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
        on("api/account/", "getEventRecordingServer", (call, out) -> serverInfo(out));
        on("api/account/", "getServerInfo", this::getServerInfo);
        on("api/mobile/", "getNotifications", this::getNotifications);
        on("api/mobile/", "setNotifications", this::setNotifications);
        on("api/mobile/", "addAndroidRegistrationId", this::addAndroidRegistrationId);
        on("api/mobile/", "deleteRegistrationId", (call, out) -> data.registrations.remove(call.params.getOrDefault("imei", "")));
        on("api/user/notifications/", "getNotificationSettings", this::getNotificationSettings);
        on("api/user/notifications/", "setNotificationSettings", this::setNotificationSettings);
        on("api/digest/", "getDigestSettings", (call, out) -> out.leaf("enabled", yesNo(data.accountOf(call.params).digest)));
        on("api/digest/", "setDigestSettings", (call, out) -> data.accountOf(call.params).digest = choice(call, "enable", "yes|no").equals("yes"));
        on("api/camera/", "getCameras", this::getCameras);
        on("api/camera/", "getCameraGroups", this::getCameraGroups);
        on("api/camera/", "getCamerasStatusOverview", this::getCamerasStatusOverview);
        on("api/zones/", "getZones", this::getZones);
        on("api/zones/", "setZoneStatus", this::setZoneStatus);
        on("api/zones/", "addZone", this::addZone);
        on("api/zones/", "updateZone", (call, out) -> zone(call).name = name(call, BAD_REQUEST));
        on("api/zones/", "removeZone", this::removeZone);
        on("api/camera/", "getSupportedCameraModels", this::getSupportedCameraModels);
        on("api/camera/", "getCamera", (call, out) -> cameraElement(camera(call), out).close());
        on("api/camera/", "addCamera", this::addCamera);
        on("api/camera/", "updateCamera", this::updateCamera);
        on("api/camera/", "updatePnpDetails", this::updatePnpDetails);
        on("api/camera/", "moveCamera", (call, out) -> camera(call).zoneId = folder(call));
        on("api/camera/", "deleteCamera", this::deleteCamera);
        // The plug-and-play wizard's registration calls (the sniffer library's camera controllers).
        on("api/camera/", "isCameraAssignedAsPnp", (call, out) -> out.leaf("CameraExists", yesNo(cameraWithMac(mac(call)) != null)));
        on("api/camera/", "getNrOfChannels", (call, out) -> out.leaf("NrOfChannels", model(call).channels));
        on("api/firmware/", "getPnPURL", this::getPnPURL);
        on("api/camera/", "deleteCameraUnauthorized", this::deleteCameraUnauthorized);
        on("api/camera/", "getCameraServer", (call, out) -> { camera(call); serverInfo(out); });
        on("api/motrec/", "setPIRDetectionSettings", (call, out) -> having(call, "HasPIROnCamera").pirLevel = choice(call, "pir_level", "[0-5]"));
        // On the camera's server (getCameraServer names this one): the camera's connection and its Wi-Fi.
        on("api/camera/", "waitForCameratoConnect", this::waitForCameratoConnect);
        on("api/camera/", "getAvailableNetworks", this::getAvailableNetworks);
        on("api/camera/", "isWirelessEnabled", (call, out) -> out.leaf("IsWirelessEnabled", yesNo(!wireless(call).wireless.isEmpty())));
        on("api/camera/", "getWirelessInfo", this::getWirelessInfo);
        on("api/camera/", "enableWirelessFunctionality", this::enableWirelessFunctionality);
        on("api/camera/", "addCameraGroup", this::addCameraGroup);
        on("api/camera/", "updateCameraGroup", this::updateCameraGroup);
        on("api/camera/", "deleteCameraGroup", (call, out) -> data.groups.remove(group(call).id));
        on("api/camera/", "addCameraToGroup", this::addCameraToGroup);
        on("api/camera/", "deleteCameraFromGroup", this::deleteCameraFromGroup);
        on("api/camera/", "updateCameraGroupSortIndex", this::updateCameraGroupSortIndex);
        // Image settings: the app sends them to the camera's recording server, which is this one.
        on("api/camera/", "getRotationImageOptions", this::getRotationImageOptions);
        on("api/camera/", "getRotateImageSettedOption", (call, out) -> out.leaf("CurrentRotation", rotatable(call).rotation));
        on("api/camera/", "setRotateImage", (call, out) -> { Camera c = rotatable(call); c.rotation = oneOf(call, "rotation", c.rotations); });
        on("api/camera/", "getDayNightOptions", (call, out) -> options(imaged(call), "SupportedDayNightOptions", "DayNightOption", DAY_NIGHT, out));
        on("api/camera/", "getDayNightOption", (call, out) -> out.leaf("DayNightOption", imaged(call).dayNight));
        on("api/camera/", "setDayNightOption", (call, out) -> imaged(call).dayNight = oneOf(call, "option", DAY_NIGHT));
        on("api/camera/", "getBacklightOptions", (call, out) -> options(imaged(call), "SupportedBacklightOptions", "BacklightOption", BACKLIGHT, out));
        on("api/camera/", "getBacklightOption", (call, out) -> out.leaf("BacklightOption", imaged(call).backlight));
        on("api/camera/", "setBacklightOption", (call, out) -> imaged(call).backlight = oneOf(call, "option", BACKLIGHT));
        on("api/camera/", "getExposureOptions", this::getExposureOptions);
        on("api/camera/", "getImageSettings", this::getImageSettings);
        on("api/camera/", "setExposureControl", this::setExposureControl);
        on("api/camera/", "isNightViewEnabled", (call, out) -> out.leaf("IsNightViewEnabled", nightViewing(call).nightView));
        on("api/camera/", "setNightViewEnabled", (call, out) -> nightViewing(call).nightView = choice(call, "enabled", "yes|no"));
        on("api/camera/", "getPreferredFirmwareVersion", this::getPreferredFirmwareVersion);
        on("api/camera/", "getRecordingStorageOptions", (call, out) -> out.open("RecordingStorageOptions").leaf("diskId", camera(call).diskId).close());
        on("api/camera/", "setCameraDetails", this::setCameraDetails);
        on("api/camera/", "get360VideoMode", this::get360VideoMode);
        on("api/camera/", "getSupportedResolutions", this::getSupportedResolutions);
        on("api/camera/", "isLightEnabled", (call, out) -> out.leaf("LightValue", yesNo(!lit(call).light.equals("OFF"))));
        on("api/camera/", "enableLight", (call, out) -> lit(call).light = choice(call, "enable", "yes|no").equals("yes") ? "ON" : "OFF");
        on("api/camera/", "getLightCondition", (call, out) -> out.open("Illumination").leaf("Value", lit(call).light).close());
        on("api/camera/", "setLightCondition", (call, out) -> lit(call).light = choice(call, "light", "MOTION|OFF"));
        on("api/camera/", "getOutputStatus", this::getOutputStatus);
        on("api/camera/", "setOutput", this::setOutput);
        on("api/ptz/", "moveToDirection", this::moveToDirection);
        on("api/ptz/", "moveToCenter", this::moveToCenter);
        on("api/ptz/", "addPreset", this::addPreset);
        on("api/ptz/", "removePreset", (call, out) -> camera(call).presets.remove(preset(call)));
        on("api/ptz/", "moveToPreset", (call, out) -> data.ptzMoves.add(online(call).id + " preset " + preset(call)));
        on("api/motrec/", "isRecording", (call, out) -> out.leaf("IsRecording", yesNo(camera(call).recordingNow(System.currentTimeMillis()))));
        on("api/motrec/", "triggerRecording", this::triggerRecording);
        on("api/motrec/", "getRecordingsNew", this::getRecordingsNew);
        on("api/motrec/", "getDaysWithRecordings", this::getDaysWithRecordings);
        on("api/motrec/", "hasRecordingsInInterval", (call, out) -> out.leaf("hasRecordings", yesNo(!recordingsIn(call).isEmpty())));
        on("api/motrec/", "getFirstRecordingFromInterval", (call, out) -> recordingsIn(call).stream().findFirst().ifPresent(r -> item(r, out)));
        on("api/motrec/", "getLastRecordingFromInterval", (call, out) -> recordingsIn(call).stream().reduce((a, b) -> b).ifPresent(r -> item(r, out)));
        on("api/motrec/", "deleteRecordingsFromInterval", (call, out) -> delete(call, number(call, "start_date"), number(call, "end_date")));
        on("api/motrec/", "deleteRecordings", (call, out) -> delete(call, 0, System.currentTimeMillis()));
        on("api/motrec/", "lockRecordings", this::lockRecordings);
        on("api/motrec/", "unlockRecordings", this::unlockRecordings);
        on("api/motrec/", "getLockedRecordings", (call, out) -> locked(camera(call), out.open("Recordings")));
        on("api/motrec/", "getCameraLockingInfo", this::getCameraLockingInfo);
        on("api/motrec/", "getLockedRecordingsMultipleCameras", this::getLockedRecordingsMultipleCameras);
        on("api/guardtour/", "isGuardTourEnabled", (call, out) -> out.leaf("IsGuardTourEnabled", yesNo(camera360(call).guardTour)));
        on("api/guardtour/", "enableGuardTour", (call, out) -> camera360(call).guardTour = choice(call, "enable", "yes|no").equals("yes"));
        raws.put("api/snapshots/getSnapshot", this::getSnapshot);
        raws.put("event/recording/openRecording", this::openRecording);
        raws.put("stream/jpeg/live/", (call, ex) -> liveStream(call, ex, false, false));
        raws.put("stream/jpegaudio/live/", (call, ex) -> liveStream(call, ex, false, true));
        raws.put("stream/jpeg/recording/", (call, ex) -> recordedStream(call, ex, false, false));
        raws.put("stream/jpegaudio/recording/", (call, ex) -> recordedStream(call, ex, false, true));
        // The same path serves a recording when the URL asks for one (start_time).
        raws.put("stream/multipart/", (call, ex) -> multipartStream(call, ex, false));
        raws.put("stream/multipartaudio/", (call, ex) -> multipartStream(call, ex, true));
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

    /** A parameter that must be one of the choices, e.g. "yes|no". */
    private static String choice(Request call, String name, String choices) throws ApiError {
        String value = need(call, name);
        if (!value.matches(choices)) {
            throw new ApiError(BAD_REQUEST, "Bad value for " + name);
        }
        return value;
    }

    private static long number(Request call, String name) throws ApiError {
        try {
            return Long.parseLong(need(call, name));
        } catch (NumberFormatException e) {
            throw new ApiError(BAD_REQUEST, "Bad number for " + name);
        }
    }

    private static String yesNo(boolean b) {
        return b ? "yes" : "no";
    }

    /** The camera named by camera_id. */
    private Camera camera(Request call) throws ApiError {
        Camera c = data.cameras.get(need(call, "camera_id"));
        if (c == null) {
            throw new ApiError(NOT_FOUND, "Unknown camera");
        }
        return c;
    }

    /** The camera named by camera_id, for a call that needs it online. */
    private Camera online(Request call) throws ApiError {
        Camera c = camera(call);
        if (!c.available) {
            throw new ApiError(UNAVAILABLE, "Camera is not available");
        }
        return c;
    }

    /** An online camera with the feature named by one of its yes/no fields (HasLight, Supports360, ...). */
    private Camera having(Request call, String field) throws ApiError {
        Camera c = online(call);
        if (!"yes".equals(c.fields.get(field))) {
            throw new ApiError(BAD_REQUEST, "Camera lacks " + field);
        }
        return c;
    }

    private Camera lit(Request call) throws ApiError {
        return having(call, "HasLight");
    }

    private Camera camera360(Request call) throws ApiError {
        return having(call, "Supports360");
    }

    /** An online camera with image settings (day/night, backlight, exposure). */
    private Camera imaged(Request call) throws ApiError {
        return seeded(having(call, "SupportsImageSettings"), c -> c.dayNight, "image settings");
    }

    /** An online camera whose image may be rotated. */
    private Camera rotatable(Request call) throws ApiError {
        return seeded(having(call, "RotateImage"), c -> c.rotation, "rotation");
    }

    /** An online camera with colour night view. */
    private Camera nightViewing(Request call) throws ApiError {
        return seeded(having(call, "SupportsColorNightView"), c -> c.nightView, "night view");
    }

    private static Camera seeded(Camera c, Function<Camera, String> state, String what) throws ApiError {
        if (state.apply(c) == null) {
            throw new ApiError(BAD_REQUEST, "Camera has no " + what);
        }
        return c;
    }

    /** A parameter that must be one of the values. */
    private static String oneOf(Request call, String name, List<String> values) throws ApiError {
        String value = need(call, name);
        if (!values.contains(value)) {
            throw new ApiError(BAD_REQUEST, "Bad value for " + name);
        }
        return value;
    }

    /** The name parameter of a camera, zone or group: not empty, of the allowed characters, else refused with code. */
    private static String name(Request call, int code) throws ApiError {
        String name = call.params.getOrDefault("name", "").trim();
        if (name.isEmpty() || !name.matches(NAME_CHARS)) {
            throw new ApiError(code, name.isEmpty() ? "A name is needed" : "Name not allowed");
        }
        return name;
    }

    /** The zone named by zone_id. */
    private Zone zone(Request call) throws ApiError {
        Zone z = data.zones.get(need(call, "zone_id"));
        if (z == null) {
            throw new ApiError(NOT_FOUND, "Unknown zone");
        }
        return z;
    }

    /** The folder_id a camera goes into: a zone, or "0" for none. */
    private String folder(Request call) throws ApiError {
        String id = need(call, "folder_id");
        if (!id.equals("0") && !data.zones.containsKey(id)) {
            throw new ApiError(NOT_FOUND, "Unknown zone");
        }
        return id;
    }

    /** The group named by camera_group_id. */
    private Group group(Request call) throws ApiError {
        Group g = data.groups.get(need(call, "camera_group_id"));
        if (g == null) {
            throw new ApiError(NOT_FOUND, "Unknown camera group");
        }
        return g;
    }

    /** The preset_id of the camera's presets. */
    private String preset(Request call) throws ApiError {
        String id = need(call, "preset_id");
        if (!camera(call).presets.containsKey(id)) {
            throw new ApiError(NOT_FOUND, "Unknown preset");
        }
        return id;
    }

    /** The one server there is, this one. */
    private void serverInfo(Xml out) {
        out.open("ServerInfo").leaf("GlobalIp", host).leaf("HttpPort", port).leaf("HttpsPort", port).close();
    }

    /** The mac parameter as 12 upper-case hex digits (it may come with ':' or '-' between the bytes). */
    private static String mac(Request call) throws ApiError {
        String hex = need(call, "mac").replaceAll("[:-]", "").toUpperCase();
        if (!hex.matches("[0-9A-F]{12}")) {
            throw new ApiError(BAD_REQUEST, "Bad mac");
        }
        return hex;
    }

    /** The camera whose MacAddress is this one (12 hex digits), or null. */
    private Camera cameraWithMac(String hex) {
        for (Camera c : data.cameras.values()) {
            if (hex.equalsIgnoreCase(c.fields.getOrDefault("MacAddress", "").replaceAll("[:-]", ""))) {
                return c;
            }
        }
        return null;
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
        out.open("AccountInfo").leaf("AccountGroup", a.group).leaf("TimeZone", a.timeZone).leaf("IsAdmin", yesNo(a.admin));
        serverInfo(out);
        out.open("Modules");
        a.modules.forEach((name, value) -> out.open("Module").leaf("ModuleName", name).leaf("ModuleValue", value).close());
        out.close().open("Rights");
        a.rights.forEach(out::leaf);
        out.close().open("PartnerModules");
        a.partnerModules.forEach(name -> out.open("Module").leaf("ModuleName", name).close());
        out.close().close();
    }

    /** Any server id that a camera records on or a recording was made on. */
    private void getServerInfo(Request call, Xml out) throws ApiError {
        String id = need(call, "server_id");
        if (data.cameras.values().stream().noneMatch(c -> id.equals(c.fields.get("ServerId"))
                || c.recordings.stream().anyMatch(r -> id.equals(r.server)))) {
            throw new ApiError(NOT_FOUND, "Unknown server");
        }
        serverInfo(out);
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

    // ---- api/user/notifications/

    private void getNotificationSettings(Request call, Xml out) throws ApiError {
        String type = choice(call, "notification_type", ALERT_TYPES);
        Map<String, String> setting = data.accountOf(call.params).alerts.get(type);
        if (setting == null) {
            throw new ApiError(NOT_FOUND, "No " + type + " setting");
        }
        out.open("NotificationSetting");
        setting.forEach(out::leaf);
        out.close();
    }

    /** The app posts the setting as a NotificationSetting document (text/xml), the session in the query. */
    private void setNotificationSettings(Request call, Xml out) throws ApiError {
        if (!"POST".equals(call.method) || call.body == null || call.body.isBlank()) {
            throw new ApiError(BAD_REQUEST, "Expected a NotificationSetting document");
        }
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(call.body))).getDocumentElement();
        } catch (Exception e) {
            throw new ApiError(BAD_REQUEST, "Unreadable NotificationSetting document");
        }
        if (!root.getTagName().equals("NotificationSetting")) {
            throw new ApiError(BAD_REQUEST, "Expected a NotificationSetting document");
        }
        Map<String, String> setting = new LinkedHashMap<>();
        for (String[] field : ALERT_FIELDS) {
            String value = null;
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                value = field[0].equals(n.getNodeName()) ? n.getTextContent().trim() : value;
            }
            if (value == null || !value.matches(field[1])) {
                throw new ApiError(BAD_REQUEST, "Bad value for " + field[0]);
            }
            setting.put(field[0], value);
        }
        data.accountOf(call.params).alerts.put(setting.get("NotificationType"), setting);
    }

    // ---- api/camera/ and api/zones/

    private void getCameras(Request call, Xml out) {
        out.open("Cameras");
        for (Camera c : data.cameras.values()) {
            cameraElement(c, out).close();
        }
        out.close();
    }

    /** A camera as getCameras lists it, its element left open for the caller to add to and close. */
    private Xml cameraElement(Camera c, Xml out) {
        Zone zone = data.zones.get(c.zoneId);
        out.open("Camera").leaf("CameraId", c.id).leaf("Name", c.name).leaf("FolderId", c.zoneId)
                .leaf("Profile", zone == null ? null : zone.profile).leaf("IsAvailable", yesNo(c.available));
        c.fields.forEach(out::leaf);
        if (!c.presets.isEmpty()) {
            out.open("Presets");
            c.presets.forEach((id, name) -> out.open("Preset").leaf("PresetId", id).leaf("Name", name).close());
            out.close();
        }
        return out.open("RecordingServer").leaf("GlobalIp", host).leaf("HttpPort", port).leaf("HttpsPort", port)
                .leaf("MotionPort", port).leaf("RtspPort", port).close();
    }

    private void getCameraGroups(Request call, Xml out) {
        out.open("CameraGroups");
        for (Group g : data.sortedGroups()) {
            out.open("CameraGroup").leaf("CameraGroupId", g.id).leaf("Name", g.name).leaf("SortIndex", g.sortIndex);
            g.cameraIds.forEach(id -> out.leaf("CameraId", id));
            out.close();
        }
        out.close();
    }

    private void getCamerasStatusOverview(Request call, Xml out) {
        long now = System.currentTimeMillis();
        out.open("Cameras");
        for (Camera c : data.cameras.values()) {
            String password = c.fields.get("Password");
            out.open("Camera").leaf("CameraId", c.id).leaf("IsAvailable", yesNo(c.available))
                    .leaf("IsRecording", yesNo(c.recordingNow(now))).leaf("IsEdgeRecording", yesNo(c.edgeRecording))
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

    /** A new zone, disarmed and empty. */
    private void addZone(Request call, Xml out) throws ApiError {
        Zone z = new Zone();
        z.name = name(call, BAD_REQUEST);
        z.id = CloudData.nextId(data.zones, 1);
        z.profile = "DISARMED";
        data.zones.put(z.id, z);
        out.leaf("ZoneId", z.id);
    }

    /** Removes an empty zone; one that holds cameras is refused. */
    private void removeZone(Request call, Xml out) throws ApiError {
        Zone z = zone(call);
        if (!data.camerasInZone(z.id).isEmpty()) {
            throw new ApiError(BAD_REQUEST, "The zone holds cameras");
        }
        data.zones.remove(z.id);
    }

    // ---- api/camera/: models, adding, changing and deleting cameras

    /** The supported models, under one DeviceBrand element per device brand (in the data file's order). */
    private void getSupportedCameraModels(Request call, Xml out) {
        Map<String, List<Model>> byBrand = new LinkedHashMap<>();
        data.models.forEach(m -> byBrand.computeIfAbsent(m.deviceBrand, b -> new ArrayList<>()).add(m));
        out.open("Models");
        byBrand.values().forEach(models -> {
            out.open("DeviceBrand");
            models.forEach(m -> out.open("Camera").leaf("DeviceBrand", m.deviceBrand).leaf("DeviceModel", m.deviceModel)
                    .leaf("DisplayBrand", m.displayBrand).leaf("DisplayModel", m.displayModel).leaf("ApiType", m.apiType).close());
            out.close();
        });
        out.close();
    }

    /**
     * The supported model of display_model, under display_brand when given: its display brand, or
     * "CloudCamera" for a cloud camera (the form sends that for a vendor "K-E" model).
     */
    private Model model(Request call) throws ApiError {
        String name = need(call, "display_model");
        String brand = call.params.getOrDefault("display_brand", "");
        for (Model m : data.models) {
            if (m.displayModel.equals(name) && (brand.isEmpty() || brand.equalsIgnoreCase(m.displayBrand)
                    || brand.equalsIgnoreCase("CloudCamera") && m.apiType.equalsIgnoreCase("CloudCamera"))) {
                return m;
            }
        }
        throw new ApiError(BAD_REQUEST, "Unsupported camera model " + brand + " " + name);
    }

    /** Takes the form's name, credentials and URLs into the camera (a URL left out or empty clears it). */
    private static void details(Request call, Camera c) throws ApiError {
        String name = name(call, NAME_NOT_ALLOWED);
        String user = need(call, "username"), password = need(call, "password");
        if (!user.matches(NAME_CHARS) || !password.matches(NAME_CHARS)) {
            throw new ApiError(BAD_CREDENTIALS, "Illegal characters in the username or password");
        }
        String global = call.params.getOrDefault("global_url", "").trim(), local = call.params.getOrDefault("local_url", "").trim();
        if (!global.isEmpty() && !global.matches(CAMERA_URL)) {
            throw new ApiError(BAD_URL, "Bad global URL");
        }
        if (!local.isEmpty() && !local.matches(CAMERA_URL)) {
            throw new ApiError(BAD_LOCAL_URL, "Bad local URL");
        }
        c.name = name;
        c.fields.put("Username", user);
        c.fields.put("Password", password);
        c.fields.put("GlobalURL", global);
        c.fields.put("LocalURL", local);
    }

    private static void model(Camera c, Model m) {
        c.fields.put("Brand", m.apiType.equalsIgnoreCase("CloudCamera") ? "CloudCamera" : m.displayBrand);
        c.fields.put("Model", m.displayModel);
        c.fields.put("ApiType", m.apiType);
    }

    /**
     * A new camera of a supported model, recording nothing yet, without PTZ, I/O, light or image
     * settings but for the fields its model gives (SupportsWirelessMode, ...). Two forms: the
     * manual form's, online at once; and the plug-and-play wizard's (a mac, server_id, channel),
     * a PnP camera that is offline until waitForCameratoConnect, refused when a camera with that
     * mac is there already. Either way it gets a CameraKey.
     */
    private void addCamera(Request call, Xml out) throws ApiError {
        Camera c = new Camera();
        Model m = model(call);
        c.zoneId = folder(call);
        String mac = call.params.getOrDefault("mac", "").isEmpty() ? "" : mac(call);
        if (!mac.isEmpty() && cameraWithMac(mac) != null) {
            throw new ApiError(BAD_REQUEST, "The camera has been added already");
        }
        for (String n : new String[] {"server_id", "channel"}) {
            if (call.params.containsKey(n)) {
                choice(call, n, "-?\\d{1,4}");
            }
        }
        c.id = CloudData.nextId(data.cameras, 101);
        c.available = mac.isEmpty();
        c.colour = "#808080";
        c.light = "OFF";
        c.key = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        Map<String, String> f = c.fields;
        model(c, m);
        f.put("Firmware", "");
        f.put("ServerId", "1");
        f.put("RecVideoMode", "jpeg");
        f.put("RecMjpegQuality", "60");
        f.put("RecordingFps", "5");
        f.put("RecordAudio", "no");
        f.put("HasMicrophone", "no");
        f.put("LiveResolution", "640x480");
        for (String no : new String[] {"SupportsPanTilt", "SupportsZoom", "EdgeRecordingSupported", "SupportsWirelessMode", "Supports360",
                "RotateImage", "HasLight", "SupportsColorNightView", "HasPIROnCamera", "HasAudioOnCamera", "HasIO", "IsClvrEnabled",
                "IsPasswordHidden", "SupportsImageSettings"}) {
            f.put(no, "no");
        }
        f.put("IsAutoConnect", yesNo(!"no".equals(call.params.get("auto_connect"))));
        f.put("SupportsEvents", "yes");
        f.put("PnpFlag", yesNo(!mac.isEmpty()));
        f.put("MacAddress", mac.replaceAll("(..)(?!$)", "$1:"));
        f.put("Lsu", "0");
        f.putAll(m.fields);
        details(call, c);
        data.cameras.put(c.id, c);
        cameraElement(c, out).leaf("CameraKey", c.key).close();
    }

    /** The form's changes: name, credentials, URLs, model and zone. */
    private void updateCamera(Request call, Xml out) throws ApiError {
        Camera c = camera(call);
        Model m = model(call);
        String zone = folder(call);
        details(call, c);
        model(c, m);
        c.zoneId = zone;
        cameraElement(c, out).close();
    }

    /** A plug-and-play camera's name and password (its username, URLs and model stay; moveCamera moves it). */
    private void updatePnpDetails(Request call, Xml out) throws ApiError {
        Camera c = camera(call);
        if (!"yes".equals(c.fields.get("PnpFlag"))) {
            throw new ApiError(BAD_REQUEST, "Not a plug-and-play camera");
        }
        String name = name(call, NAME_NOT_ALLOWED), password = need(call, "password");
        if (!password.matches(NAME_CHARS)) {
            throw new ApiError(BAD_CREDENTIALS, "Illegal characters in the password");
        }
        c.name = name;
        c.fields.put("Password", password);
        cameraElement(c, out).close();
    }

    /** Deletes the camera, with the account's password, from its zone and groups. */
    private void deleteCamera(Request call, Xml out) throws ApiError {
        Camera c = camera(call);
        password(call);
        remove(c);
    }

    /** Deletes a plug-and-play camera that the wizard could not set up (no password asked). */
    private void deleteCameraUnauthorized(Request call, Xml out) throws ApiError {
        Camera c = camera(call);
        if (!"yes".equals(c.fields.get("PnpFlag"))) {
            throw new ApiError(BAD_REQUEST, "Not a plug-and-play camera");
        }
        remove(c);
    }

    private void remove(Camera c) {
        data.cameras.remove(c.id);
        data.groups.values().forEach(g -> g.cameraIds.remove(c.id));
        snapshots.keySet().removeIf(key -> key.startsWith(c.id + "@"));
    }

    // ---- the plug-and-play wizard: where the camera reports, its connection, its Wi-Fi

    /**
     * Where a camera of display_model reports once set up: an http URL back at this server with a
     * port and a path (the wizard splits it into the camera's RHttpHost, RHttpPort and RFileName).
     */
    private void getPnPURL(Request call, Xml out) throws ApiError {
        String version = choice(call, "version", "1|2");
        String kind = choice(call, "is_video_server", "yes|no").equals("yes") ? "videoserver" : "camera";
        model(call);
        out.leaf("PnPURL", "http://" + host + ":" + port + "/pnp/v" + version + "/" + kind);
    }

    /** The camera has connected: it comes online. */
    private void waitForCameratoConnect(Request call, Xml out) throws ApiError {
        Camera c = camera(call);
        if (call.params.containsKey("use_pnp2")) {
            choice(call, "use_pnp2", "true|false");
        }
        c.available = true;
    }

    /** An online camera that can join a Wi-Fi network. */
    private Camera wireless(Request call) throws ApiError {
        return having(call, "SupportsWirelessMode");
    }

    private void getAvailableNetworks(Request call, Xml out) throws ApiError {
        wireless(call);
        out.open("WirelessNetworks");
        data.networks.forEach(n -> out.open("WirelessInfo").leaf("SSID", n.ssid).leaf("Band", n.band).leaf("Encryption", n.encryption).close());
        out.close();
    }

    /** The network the camera was told to join; empty, with encryption None, while it has none. */
    private void getWirelessInfo(Request call, Xml out) throws ApiError {
        Map<String, String> w = wireless(call).wireless;
        out.open("WirelessInfo").leaf("SSID", w.getOrDefault("SSID", "")).leaf("Band", w.getOrDefault("Band", ""))
                .leaf("Encryption", w.getOrDefault("Encryption", "None")).leaf("KeyType", w.getOrDefault("KeyType", "")).close();
    }

    /**
     * Tells the camera to join a network: a band and an encryption of those the listed networks
     * use; a password for any encryption but None (WEP: 5, 10, 13 or 26 characters; WPA: 8 to 63).
     */
    private void enableWirelessFunctionality(Request call, Xml out) throws ApiError {
        Camera c = wireless(call);
        String ssid = need(call, "ssid").trim();
        if (ssid.length() > 32) {
            throw new ApiError(BAD_REQUEST, "SSID too long");
        }
        List<String> bands = new ArrayList<>(), encryptions = new ArrayList<>();
        for (Network n : data.networks) {
            bands.add(n.band);
            encryptions.add(n.encryption);
        }
        String band = oneOf(call, "band", bands), encryption = oneOf(call, "encryption", encryptions);
        String password = call.params.getOrDefault("password", "");
        int length = password.length();
        if (encryption.equals("None") ? length > 0
                : encryption.equals("WEP") ? length != 5 && length != 10 && length != 13 && length != 26 : length < 8 || length > 63) {
            throw new ApiError(BAD_REQUEST, "Bad password for " + encryption);
        }
        String keyType = choice(call, "key_type", "\\d{1,2}");
        c.wireless.clear();
        c.wireless.put("SSID", ssid);
        c.wireless.put("Band", band);
        c.wireless.put("Encryption", encryption);
        c.wireless.put("Password", password);
        c.wireless.put("KeyType", keyType);
    }

    // ---- api/camera/: groups

    /** A sort_index when given, else after the last group. */
    private int sortIndex(Request call, int otherwise) throws ApiError {
        return call.params.containsKey("sort_index") ? (int) number(call, "sort_index") : otherwise;
    }

    private void addCameraGroup(Request call, Xml out) throws ApiError {
        Group g = new Group();
        g.name = name(call, BAD_REQUEST);
        g.sortIndex = sortIndex(call, data.groups.values().stream().mapToInt(x -> x.sortIndex + 1).max().orElse(0));
        g.id = CloudData.nextId(data.groups, 1);
        data.groups.put(g.id, g);
        out.leaf("CameraGroupId", g.id);
    }

    private void updateCameraGroup(Request call, Xml out) throws ApiError {
        Group g = group(call);
        String name = name(call, BAD_REQUEST);
        g.sortIndex = sortIndex(call, g.sortIndex);
        g.name = name;
    }

    private void addCameraToGroup(Request call, Xml out) throws ApiError {
        Group g = group(call);
        Camera c = camera(call);
        if (!g.cameraIds.contains(c.id)) {
            g.cameraIds.add(c.id);
        }
    }

    private void deleteCameraFromGroup(Request call, Xml out) throws ApiError {
        Group g = group(call);
        if (!g.cameraIds.remove(need(call, "camera_id"))) {
            throw new ApiError(NOT_FOUND, "Camera not in the group");
        }
    }

    /** The groups in camera_group_ids (comma list) take that order; any left out follow them in their order. */
    private void updateCameraGroupSortIndex(Request call, Xml out) throws ApiError {
        Set<String> order = new LinkedHashSet<>();
        for (String id : need(call, "camera_group_ids").split(",")) {
            if (!data.groups.containsKey(id.trim()) || !order.add(id.trim())) {
                throw new ApiError(BAD_REQUEST, "Bad group id " + id);
            }
        }
        data.sortedGroups().forEach(g -> order.add(g.id));
        int index = 0;
        for (String id : order) {
            data.groups.get(id).sortIndex = index++;
        }
    }

    private void getPreferredFirmwareVersion(Request call, Xml out) {
        out.open("PreferredFirmwareSet");
        data.firmware.forEach((brand, models) -> {
            out.open("PreferredFirmwareItem").leaf("Brand", brand);
            models.forEach((model, version) -> out.open("FirmwareInfo").leaf("Model", model).leaf("Firmware", version).close());
            out.close();
        });
        out.close();
    }

    // ---- api/camera/: settings, 360 view, outputs

    /** Takes the settings the app sends (recording, audio, resolution, edge storage, 360 view); an empty value leaves one as it is. */
    private void setCameraDetails(Request call, Xml out) throws ApiError {
        Camera c = camera(call);
        String[][] names = {{"record_audio", "RecordAudio", "yes|no"}, {"rec_fps", "RecordingFps", "\\d{1,2}"},
                {"rec_video_mode", "RecVideoMode", "jpeg|h264"}, {"rec_mjpeg_quality", "RecMjpegQuality", "\\d{1,3}"},
                {"resolution", "LiveResolution", "\\d{1,4}x\\d{1,4}"}, {"edge_recording_enabled", "", "yes|no"},
                {"recording_360_image_mode", "", "Single|Fisheye|Quad|Panoramic"}, {"recording_360_mount_mode", "", "Ceiling|Wall"}};
        Map<String, String> changes = new HashMap<>();
        for (String[] n : names) {
            String value = call.params.getOrDefault(n[0], "");
            if (!value.isEmpty()) {
                changes.put(n[0], choice(call, n[0], n[2]));
            }
        }
        if ((changes.containsKey("recording_360_image_mode") || changes.containsKey("recording_360_mount_mode")) && c.imageMode == null) {
            throw new ApiError(BAD_REQUEST, "Camera is not a 360 camera");
        }
        for (String[] n : names) {
            if (!n[1].isEmpty() && changes.containsKey(n[0])) {
                c.fields.put(n[1], changes.get(n[0]));
            }
        }
        if (changes.containsKey("edge_recording_enabled")) {
            c.edgeRecording = changes.get("edge_recording_enabled").equals("yes");
            c.diskId = c.edgeRecording ? call.params.getOrDefault("edge_disk", "") : null;
        }
        c.imageMode = changes.getOrDefault("recording_360_image_mode", c.imageMode);
        c.mountMode = changes.getOrDefault("recording_360_mount_mode", c.mountMode);
    }

    private void get360VideoMode(Request call, Xml out) throws ApiError {
        Camera c = camera360(call);
        out.open("VideoMode").leaf("ImageMode", c.imageMode).leaf("MountMode", c.mountMode).close();
    }

    private void getSupportedResolutions(Request call, Xml out) throws ApiError {
        Camera c = camera360(call);
        choice(call, "recording_360_mount_mode", "Ceiling|Wall");
        String sizes = c.resolutions.get(need(call, "recording_360_image_mode"));
        if (sizes == null) {
            throw new ApiError(BAD_REQUEST, "Unknown image mode");
        }
        out.open("Resolutions");
        for (String size : sizes.split(",")) {
            String[] wh = size.split("x");
            out.open("Resolution").leaf("Width", wh[0]).leaf("Height", wh[1]).close();
        }
        out.close();
    }

    private void getOutputStatus(Request call, Xml out) throws ApiError {
        Camera c = having(call, "HasIO");
        c.outputs.forEach((id, state) -> out.open("Output").leaf("OutputId", id).leaf("Name", c.outputNames.get(id)).leaf("State", state).close());
    }

    private void setOutput(Request call, Xml out) throws ApiError {
        Camera c = having(call, "HasIO");
        String id = need(call, "output_id");
        if (!c.outputs.containsKey(id)) {
            throw new ApiError(NOT_FOUND, "Unknown output");
        }
        c.outputs.put(id, choice(call, "state", "on|off"));
    }

    // ---- api/camera/: image settings (on the camera's recording server)

    private void getRotationImageOptions(Request call, Xml out) throws ApiError {
        Camera c = rotatable(call);
        out.open("SupportedRotations");
        c.rotations.forEach(r -> out.leaf("AvailableRotation", r));
        out.close();
    }

    private static void options(Camera c, String list, String item, List<String> values, Xml out) {
        out.open(list);
        values.forEach(v -> out.leaf(item, v));
        out.close();
    }

    /** The exposure (anti-flicker) options, each marked Supported yes/no. */
    private void getExposureOptions(Request call, Xml out) throws ApiError {
        Camera c = imaged(call);
        out.open("Options");
        for (String option : EXPOSURE) {
            out.open("ExposureControlOption").leaf("Text", option).leaf("Supported", yesNo(exposable(c, option))).close();
        }
        out.close();
    }

    private void getImageSettings(Request call, Xml out) throws ApiError {
        Camera c = imaged(call);
        out.open("ImageSettings").open("ExposureControlOption").leaf("Text", c.exposure).leaf("Supported", "yes").close()
                .leaf("Brightness", c.brightness).close();
    }

    private void setExposureControl(Request call, Xml out) throws ApiError {
        Camera c = imaged(call);
        String option = oneOf(call, "exposurecontrol", EXPOSURE);
        if (!exposable(c, option)) {
            throw new ApiError(BAD_REQUEST, "Camera does not support " + option);
        }
        String brightness = call.params.getOrDefault("brightness", c.brightness);
        if (!brightness.matches("-?\\d{1,3}")) {
            throw new ApiError(BAD_REQUEST, "Bad value for brightness");
        }
        c.exposure = option;
        c.brightness = brightness;
    }

    private static boolean exposable(Camera c, String option) {
        return !option.equals("Auto") || c.autoExposure;
    }

    // ---- api/ptz/

    private void moveToDirection(Request call, Xml out) throws ApiError {
        String direction = choice(call, "direction", "Up|Down|Left|Right|In|Out");
        Camera c = having(call, direction.matches("In|Out") ? "SupportsZoom" : "SupportsPanTilt");
        data.ptzMoves.add(c.id + " " + direction);
    }

    /** Centres the view on the point x, y of a view width by height. */
    private void moveToCenter(Request call, Xml out) throws ApiError {
        Camera c = having(call, "SupportsPanTilt");
        long w = number(call, "width"), h = number(call, "height"), x = number(call, "x"), y = number(call, "y");
        if (x < 0 || y < 0 || x > w || y > h) {
            throw new ApiError(BAD_REQUEST, "Point outside the view");
        }
        data.ptzMoves.add(c.id + " center " + x + "," + y + " in " + w + "x" + h);
    }

    /** Adds a preset under the next free id, while the camera has room (NrOfPresets is its maximum). */
    private void addPreset(Request call, Xml out) throws ApiError {
        Camera c = online(call);
        String name = need(call, "name");
        if (c.presets.size() >= Integer.parseInt(c.fields.getOrDefault("NrOfPresets", "0"))) {
            throw new ApiError(BAD_REQUEST, "No room for another preset");
        }
        int id = 1 + c.presets.keySet().stream().mapToInt(Integer::parseInt).max().orElse(0);
        c.presets.put(String.valueOf(id), name);
        out.open("Preset").leaf("PresetId", id).leaf("Name", name).close();
    }

    // ---- api/motrec/

    /** A manual recording of one minute from now. */
    private void triggerRecording(Request call, Xml out) throws ApiError {
        long now = System.currentTimeMillis();
        Camera c = online(call);
        c.recordings.add(c.record(now, now + 60_000));
    }

    /** The recordings that overlap start..end (ms, both optional); one that has not ended has end="". */
    private void getRecordingsNew(Request call, Xml out) throws ApiError {
        Camera c = camera(call);
        long now = System.currentTimeMillis();
        long from = call.params.containsKey("start") ? number(call, "start") : 0;
        long to = call.params.containsKey("end") ? number(call, "end") : now;
        out.open("Recordings");
        for (Recording r : c.recordings) {
            if (within(r, from, to, now)) {
                out.empty("Recording", "start", r.start, "end", r.going(now) ? "" : r.end, "content-type", r.type, "server", r.server);
            }
        }
        out.close();
    }

    /** The days (dd-MM-yyyy in the account's time zone) with footage, oldest first. */
    private void getDaysWithRecordings(Request call, Xml out) throws ApiError {
        Camera c = camera(call);
        long now = System.currentTimeMillis();
        ZoneId zone = ZoneId.of(data.accountOf(call.params).timeZone);
        Set<LocalDate> days = new TreeSet<>();
        for (Recording r : c.recordings) {
            if (r.start <= now) {
                LocalDate last = day(Math.max(r.start, r.endBy(now) - 1), zone);
                for (LocalDate d = day(r.start, zone); !d.isAfter(last); d = d.plusDays(1)) {
                    days.add(d);
                }
            }
        }
        out.open("Recordings");
        days.forEach(d -> out.empty("Date", "date", d.format(DAY)));
        out.close();
    }

    /** The recordings that overlap start_date..end_date (ms), oldest first. */
    private List<Recording> recordingsIn(Request call) throws ApiError {
        Camera c = camera(call);
        long now = System.currentTimeMillis(), from = number(call, "start_date"), to = number(call, "end_date");
        List<Recording> list = new ArrayList<>();
        for (Recording r : c.recordings) {
            if (within(r, from, to, now)) {
                list.add(r);
            }
        }
        return list;
    }

    /** Removes the footage in from..to (ms, to excluded) but for locked recordings, cutting those it overlaps in part. */
    private void delete(Request call, long from, long to) throws ApiError {
        Camera c = camera(call);
        password(call);
        long now = System.currentTimeMillis();
        List<Recording> kept = new ArrayList<>();
        for (Recording r : c.recordings) {
            if (r.locked(now) || !within(r, from, Math.max(from, to - 1), now)) {
                kept.add(r);
                continue;
            }
            if (r.start < from) {
                kept.add(new Recording(r.start, from, r.type, r.server));
            }
            if (r.going(now) || r.end > to) {
                kept.add(new Recording(Math.min(to, now), r.end, r.type, r.server));
            }
        }
        c.recordings.clear();
        c.recordings.addAll(kept);
    }

    /** Locks the ended recordings in start_date..end_date while the camera's locking time allows. */
    private void lockRecordings(Request call, Xml out) throws ApiError {
        Camera c = camera(call);
        password(call);
        long now = System.currentTimeMillis(), from = number(call, "start_date"), to = number(call, "end_date"), length = 0;
        List<Recording> chosen = new ArrayList<>();
        for (Recording r : c.recordings) {
            if (!r.locked(now) && within(r, from, Math.max(from, to - 1), now)) {
                if (r.going(now)) {
                    throw new ApiError(BAD_REQUEST, "The recording goes on");
                }
                chosen.add(r);
                length += r.end - r.start;
            }
        }
        if (chosen.isEmpty()) {
            throw new ApiError(NOT_FOUND, "No recording to lock");
        }
        if (length > c.lockingFree(now)) {
            throw new ApiError(BAD_REQUEST, "Not enough locking time");
        }
        chosen.forEach(r -> r.releaseAt = now + c.lockingDays * DAY_MS);
    }

    private void unlockRecordings(Request call, Xml out) throws ApiError {
        Camera c = camera(call);
        password(call);
        long now = System.currentTimeMillis(), from = number(call, "start_date"), to = number(call, "end_date");
        boolean any = false;
        for (Recording r : c.recordings) {
            if (r.locked(now) && within(r, from, Math.max(from, to - 1), now)) {
                r.releaseAt = 0;
                any = true;
            }
        }
        if (!any) {
            throw new ApiError(NOT_FOUND, "No locked recording");
        }
    }

    private void getCameraLockingInfo(Request call, Xml out) throws ApiError {
        Camera c = camera(call);
        out.open("CameraLockingInfo").leaf("LockingTotalTime", c.lockingTotal).leaf("LockingReleaseTimeInDays", c.lockingDays)
                .leaf("LockingFreeTime", c.lockingFree(System.currentTimeMillis())).close();
    }

    /** The cameras (comma list) with locked recordings, each under its id. */
    private void getLockedRecordingsMultipleCameras(Request call, Xml out) throws ApiError {
        long now = System.currentTimeMillis();
        out.open("LockedRecordings");
        for (String id : need(call, "cameras").split(",")) {
            Camera c = data.cameras.get(id);
            if (c == null) {
                throw new ApiError(NOT_FOUND, "Unknown camera " + id);
            }
            if (c.recordings.stream().anyMatch(r -> r.locked(now))) {
                locked(c, out.open("Recordings").leaf("Camera", c.id));
            }
        }
        out.close();
    }

    /** The camera's locked recordings, oldest first, into the element open in out (which it closes). */
    private static void locked(Camera c, Xml out) {
        long now = System.currentTimeMillis();
        c.recordings.stream().filter(r -> r.locked(now)).forEach(r -> item(r, out));
        out.close();
    }

    /** A recording as the app reads it (times in ms; EndDate "" while it goes on; ReleaseLockDate while locked). */
    private static void item(Recording r, Xml out) {
        long now = System.currentTimeMillis();
        out.open("RecordingItem").leaf("ServerId", r.server).leaf("ContentType", r.type).leaf("StartDate", r.start)
                .leaf("EndDate", r.going(now) ? "" : r.end).leaf("ReleaseLockDate", r.locked(now) ? r.releaseAt : null).close();
    }

    /** Has footage in from..to (ms, both included) by now. */
    private static boolean within(Recording r, long from, long to, long now) {
        return r.start <= to && r.start <= now && r.endBy(now) > from;
    }

    private static LocalDate day(long ms, ZoneId zone) {
        return Instant.ofEpochMilli(ms).atZone(zone).toLocalDate();
    }

    /** The account's password, as the call gives it (a wrong one is refused as the login refuses it). */
    private void password(Request call) throws ApiError {
        if (!data.accountOf(call.params).password.equals(call.params.get("password"))) {
            throw new ApiError(WRONG_PASSWORD, "Wrong password");
        }
    }

    // ---- not envelopes: snapshots, the event stream, live streams (the session is checked before)

    private void getSnapshot(Request call, HttpExchange ex) throws IOException, ApiError {
        byte[] jpeg;
        synchronized (data) {
            Camera c = online(call);
            String size = call.params.getOrDefault("resolution", "360x270");
            if (!size.matches("\\d{1,4}x\\d{1,4}")) {
                throw new ApiError(BAD_REQUEST, "Bad resolution " + size);
            }
            jpeg = snapshots.computeIfAbsent(c.id + "@" + size, key -> jpeg(c.colour, size));
        }
        CloudStandIn.send(ex, "image/jpeg", jpeg);
    }

    /**
     * The events of the cameras in source_id (comma list) between start_time and end_time: one part a
     * camera, a "cmei" chunk (base time start_time, then {type, offset} records, then StreamEndEvent).
     */
    private void openRecording(Request call, HttpExchange ex) throws IOException, ApiError {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        synchronized (data) {
            choice(call, "source_type", "Camera");
            long from = number(call, "start_time"), to = number(call, "end_time");
            if (to < from || to - from > Integer.MAX_VALUE) {
                throw new ApiError(BAD_REQUEST, "Bad time span");
            }
            for (String id : need(call, "source_id").split(",")) {
                Camera c = data.cameras.get(id);
                if (c == null) {
                    throw new ApiError(NOT_FOUND, "Unknown camera " + id);
                }
                ByteArrayOutputStream chunk = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(chunk);
                out.writeBytes("cmei");
                out.writeShort(0);
                out.writeLong(from);
                for (long[] e : c.events) {
                    if (e[0] >= from && e[0] <= to) {
                        out.writeShort((int) e[1]);
                        out.writeInt((int) (e[0] - from));
                    }
                }
                out.writeShort(21);
                out.writeInt((int) (to - from));
                body.write(("--eventBoundary\r\nContent-Type: application/octet-stream\r\nContent-Length: " + chunk.size()
                        + "\r\nX-Sourceid: " + id + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                chunk.writeTo(body);
                body.write("\r\n".getBytes(StandardCharsets.US_ASCII));
            }
            body.write("--eventBoundary--\r\n".getBytes(StandardCharsets.US_ASCII));
        }
        CloudStandIn.send(ex, "multipart/mixed; boundary=eventBoundary", body.toByteArray());
    }

    private void multipartStream(Request call, HttpExchange ex, boolean audio) throws IOException, ApiError {
        if (call.params.containsKey("start_time")) {
            recordedStream(call, ex, true, audio);
        } else {
            liveStream(call, ex, true, audio);
        }
    }

    /**
     * The recording of camera_id at start_time (ms), from there to its end: H.264 only for an h264
     * recording; audio only from a camera that records it. An offline camera's recordings play.
     */
    private void recordedStream(Request call, HttpExchange ex, boolean h264, boolean audio) throws IOException, ApiError {
        Recording recording = null;
        long from;
        Color colour;
        boolean sound;
        synchronized (data) {
            Camera c = camera(call);
            long now = System.currentTimeMillis();
            from = number(call, "start_time");
            for (Recording r : c.recordings) {
                recording = recording == null && within(r, from, from, now) ? r : recording;
            }
            if (recording == null) {
                throw new ApiError(NOT_FOUND, "No recording at start_time");
            }
            if (h264 && !"h264".equals(recording.type)) {
                throw new ApiError(BAD_REQUEST, "Recording is not H.264");
            }
            colour = colour(c);
            sound = audio && "yes".equals(c.fields.get("RecordAudio")) && "yes".equals(c.fields.get("HasMicrophone"));
        }
        LiveStreams.serve(ex, colour, h264, sound, from, recording.end == 0 ? Long.MAX_VALUE : recording.end);
    }

    /** A camera's live stream: H.264 only for an h264 camera; audio only from a camera with a microphone. */
    private void liveStream(Request call, HttpExchange ex, boolean h264, boolean audio) throws IOException, ApiError {
        Color colour;
        boolean sound;
        synchronized (data) {
            Camera c = online(call);
            if (h264 && !"h264".equals(c.fields.get("RecVideoMode"))) {
                throw new ApiError(BAD_REQUEST, "Camera does not stream H.264");
            }
            colour = colour(c);
            sound = audio && "yes".equals(c.fields.get("HasMicrophone"));
        }
        LiveStreams.serve(ex, colour, h264, sound, System.currentTimeMillis(), Long.MAX_VALUE);
    }

    private static Color colour(Camera c) {
        return c.colour == null || c.colour.isEmpty() ? Color.GRAY : Color.decode(c.colour);
    }

    /** A solid-colour JPEG of the given size (e.g. "200x150"). */
    static byte[] jpeg(String colour, String size) {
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
