// Stand-in for the cloud service (not the real one): one small handler per API method, answering from CloudData.
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;

import stubs.CloudData.Account;
import stubs.CloudData.Camera;
import stubs.CloudData.Group;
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
        on("api/camera/", "getCameras", this::getCameras);
        on("api/camera/", "getCameraGroups", this::getCameraGroups);
        on("api/camera/", "getCamerasStatusOverview", this::getCamerasStatusOverview);
        on("api/zones/", "getZones", this::getZones);
        on("api/zones/", "setZoneStatus", this::setZoneStatus);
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

    // ---- api/camera/ and api/zones/

    private void getCameras(Request call, Xml out) {
        out.open("Cameras");
        for (Camera c : data.cameras.values()) {
            Zone zone = data.zones.get(c.zoneId);
            out.open("Camera").leaf("CameraId", c.id).leaf("Name", c.name).leaf("FolderId", c.zoneId)
                    .leaf("Profile", zone == null ? null : zone.profile).leaf("IsAvailable", yesNo(c.available));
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
