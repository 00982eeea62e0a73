// Stand-in for the cloud service (not the real one): the account, zones, cameras, groups, events and recordings it keeps in memory.
package stubs;

import java.io.InputStream;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The service's state, seeded from stubs/cloud-data.xml and changed by the calls. Handlers run one
 * at a time (the stand-in locks this object around each call).
 */
final class CloudData {

    static final class Account {
        String id, email, password, firstName, telephone, group, timeZone;
        boolean admin;
        /** Right name (as the API spells it) to yes/no. */
        final Map<String, String> rights = new LinkedHashMap<>();
        /** Module name to value. */
        final Map<String, String> modules = new LinkedHashMap<>();
        final List<String> partnerModules = new ArrayList<>();
        /** Clvr option name (HeatMap, PeopleCounting) to the number of cameras it may run on. */
        final Map<String, Integer> clvrOptions = new LinkedHashMap<>();
        /** The push settings, under the names the app reads (pushEnabled, motion, ...). */
        final Map<String, String> notifications = new LinkedHashMap<>();
        /** Alert type (CAMERA_DOWN, NO_SD_CARD) to its setting: NotificationType, IsEnabled, AlertDelay, RepeatTime, AlertByEmail, AlertByPush. */
        final Map<String, Map<String, String>> alerts = new LinkedHashMap<>();
        /** The daily digest e-mail. */
        boolean digest;
    }

    static final class Zone {
        String id, name, profile;
    }

    /** A stretch of recorded footage of a camera. */
    static final class Recording {
        /** Start and end in ms; end 0 while it goes on (a manual one has an end still to come). */
        long start, end;
        /** The content type (jpeg, h264) and the server it was recorded on (-1 = none). */
        String type, server;
        /** While locked, when the lock lapses (ms); 0 when not locked. */
        long releaseAt;

        Recording(long start, long end, String type, String server) {
            this.start = start;
            this.end = end;
            this.type = type;
            this.server = server;
        }

        boolean going(long now) {
            return end == 0 || end > now;
        }

        /** Its end, or now while it goes on. */
        long endBy(long now) {
            return going(now) ? now : end;
        }

        boolean locked(long now) {
            return releaseAt > now;
        }
    }

    static final class Camera {
        String id, name, zoneId, colour;
        boolean available, edgeRecording, guardTour;
        /** The light: OFF, ON or the condition it follows (MOTION). */
        String light;
        /** The 360 view (Single, Fisheye, Quad, Panoramic) and mount (Ceiling, Wall); null when not a 360 camera. */
        String imageMode, mountMode;
        /** The edge recording disk ("" = the SD card); null when recording to the cloud. */
        String diskId;
        /** Descriptive fields under their API names (Brand, Model, RecVideoMode, ...). */
        final Map<String, String> fields = new LinkedHashMap<>();
        /** Preset id to name. */
        final Map<String, String> presets = new LinkedHashMap<>();
        /** Output id to name, and to its state (on/off). */
        final Map<String, String> outputNames = new LinkedHashMap<>(), outputs = new LinkedHashMap<>();
        /** 360 image mode to the resolutions it allows, e.g. "2048x2048,1280x1280". */
        final Map<String, String> resolutions = new LinkedHashMap<>();
        /** Events as {time in ms, event type id}, oldest first. */
        final List<long[]> events = new ArrayList<>();
        /** Recordings, oldest first. */
        final List<Recording> recordings = new ArrayList<>();
        /** Footage that may be locked at once (ms), and the days a lock lasts. */
        long lockingTotal;
        int lockingDays;
        /** The key the service gave the camera when it was added (the camera reports with it). */
        String key;
        /**
         * Image settings, as the API spells them; null where the camera has none. The rotations it
         * offers (e.g. "0", "180") and the current one; day/night (Auto, Day, Night); backlight
         * (OFF, BLC, HLC, WDR); exposure, i.e. anti-flicker (Auto, 50Hz, 60Hz; Auto only when
         * autoExposure), with the brightness set with it; colour night view (yes/no).
         */
        final List<String> rotations = new ArrayList<>();
        String rotation, dayNight, backlight, exposure, brightness, nightView;
        boolean autoExposure;
        /** The PIR sensor's sensitivity as setPIRDetectionSettings set it (pir_level); null until set. */
        String pirLevel;
        /** The Wi-Fi network the camera was told to join: SSID, Band, Encryption, Password, KeyType; empty while it has none. */
        final Map<String, String> wireless = new LinkedHashMap<>();

        /** Recording now: online, with a recording that has begun and not ended. */
        boolean recordingNow(long now) {
            for (Recording r : recordings) {
                if (r.start <= now && r.going(now)) {
                    return available;
                }
            }
            return false;
        }

        /** The locking time left: the total less the footage locked now. */
        long lockingFree(long now) {
            long locked = 0;
            for (Recording r : recordings) {
                locked += r.locked(now) ? r.end - r.start : 0;
            }
            return Math.max(0, lockingTotal - locked);
        }

        /** A new recording, in the camera's current recording mode on its server. */
        Recording record(long start, long end) {
            return new Recording(start, end, fields.getOrDefault("RecVideoMode", "jpeg"), fields.getOrDefault("ServerId", "-1"));
        }
    }

    static final class Group {
        String id, name;
        int sortIndex;
        final List<String> cameraIds = new ArrayList<>();
    }

    /** A camera model the service supports: as the device reports it, as the app shows it, and its API type. */
    static final class Model {
        String deviceBrand, deviceModel, displayBrand, displayModel, apiType;
        /** Its video channels (1 for a camera). */
        int channels;
        /** The API fields a camera of this model gets when it is added (e.g. SupportsWirelessMode). */
        final Map<String, String> fields = new LinkedHashMap<>();
    }

    /** A Wi-Fi network in reach of the cameras, as they list it. */
    static final class Network {
        String ssid, band, encryption;
    }

    /** The first account of the data file; the demo account and any others follow it in accounts. */
    Account account;
    /** Every account, by user id. */
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Zone> zones = new TreeMap<>(CloudData::byNumber);
    final Map<String, Camera> cameras = new TreeMap<>(CloudData::byNumber);
    final Map<String, Group> groups = new TreeMap<>(CloudData::byNumber);
    /** Issued session id to user id. */
    final Map<String, String> sessions = new HashMap<>();
    /** Device id (imei) to push registration id. */
    final Map<String, String> registrations = new HashMap<>();
    /** Every password reset asked for, by e-mail. */
    final List<String> passwordResets = new ArrayList<>();
    /** Brand to model to the firmware the service prefers for it. */
    final Map<String, Map<String, String>> firmware = new LinkedHashMap<>();
    /** Every PTZ move made, oldest first, e.g. "101 Up", "101 center 320,180 in 640x360", "101 preset 2". */
    final List<String> ptzMoves = new ArrayList<>();
    /** The supported camera models, in the data file's order. */
    final List<Model> models = new ArrayList<>();
    /** The Wi-Fi networks the cameras see, in the data file's order. */
    final List<Network> networks = new ArrayList<>();

    /** Event kinds of the data file to the event type ids of the event stream. */
    static final Map<String, Integer> EVENT_TYPES = Map.of("tripwire", 0, "object", 1, "sound", 5, "pir", 7, "motion", 8);

    static int byNumber(String a, String b) {
        int c = Long.compare(Long.parseLong(a), Long.parseLong(b));
        return c != 0 ? c : a.compareTo(b);
    }

    /** The account whose e-mail this is (any case), or null. */
    Account accountByEmail(String email) {
        for (Account a : accounts.values()) {
            if (a.email.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    /** The account the call's session was issued to (the first account for calls without one). */
    Account accountOf(Map<String, String> params) {
        return accounts.getOrDefault(sessions.get(params.getOrDefault("session_id", "")), account);
    }

    /** The groups by sort index (ties by id). */
    List<Group> sortedGroups() {
        List<Group> list = new ArrayList<>(groups.values());
        list.sort(Comparator.comparingInt((Group g) -> g.sortIndex));
        return list;
    }

    /** The id after the highest of the map's numeric ids, or first for an empty map. */
    static String nextId(Map<String, ?> map, long first) {
        long max = first - 1;
        for (String id : map.keySet()) {
            max = Math.max(max, Long.parseLong(id));
        }
        return String.valueOf(max + 1);
    }

    List<Camera> camerasInZone(String zoneId) {
        List<Camera> list = new ArrayList<>();
        for (Camera c : cameras.values()) {
            if (zoneId.equals(c.zoneId)) {
                list.add(c);
            }
        }
        return list;
    }

    static CloudData load(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setIgnoringComments(true);
        Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
        CloudData data = new CloudData();
        long now = System.currentTimeMillis();
        for (Element e : children(root, null)) {
            switch (e.getTagName()) {
                case "Account": {
                    Account a = account(e);
                    data.accounts.put(a.id, a);
                    data.account = data.account == null ? a : data.account;
                    break;
                }
                case "Zone": {
                    Zone z = new Zone();
                    z.id = e.getAttribute("id");
                    z.name = e.getAttribute("name");
                    z.profile = e.getAttribute("profile");
                    data.zones.put(z.id, z);
                    break;
                }
                case "Camera": {
                    Camera c = camera(e, now, ZoneId.of(data.account == null ? "UTC" : data.account.timeZone));
                    data.cameras.put(c.id, c);
                    break;
                }
                case "Group": {
                    Group g = new Group();
                    g.id = e.getAttribute("id");
                    g.name = e.getAttribute("name");
                    g.sortIndex = Integer.parseInt(e.getAttribute("sortIndex"));
                    for (String id : e.getAttribute("cameras").split(",")) {
                        if (!id.isBlank()) {
                            g.cameraIds.add(id.trim());
                        }
                    }
                    data.groups.put(g.id, g);
                    break;
                }
                case "Firmware":
                    data.firmware.computeIfAbsent(e.getAttribute("brand"), b -> new LinkedHashMap<>())
                            .put(e.getAttribute("model"), e.getAttribute("version"));
                    break;
                case "Model": {
                    Model m = new Model();
                    m.deviceBrand = e.getAttribute("deviceBrand");
                    m.deviceModel = e.getAttribute("deviceModel");
                    m.displayBrand = e.getAttribute("displayBrand");
                    m.displayModel = e.getAttribute("displayModel");
                    m.apiType = e.getAttribute("apiType");
                    m.channels = e.hasAttribute("channels") ? Integer.parseInt(e.getAttribute("channels")) : 1;
                    fields(e, m.fields);
                    data.models.add(m);
                    break;
                }
                case "WirelessNetwork": {
                    Network n = new Network();
                    n.ssid = e.getAttribute("ssid");
                    n.band = e.getAttribute("band");
                    n.encryption = e.getAttribute("encryption");
                    data.networks.add(n);
                    break;
                }
                default: throw new IllegalArgumentException("unknown data element " + e.getTagName());
            }
        }
        return data;
    }

    private static Account account(Element e) {
        Account a = new Account();
        a.id = e.getAttribute("id");
        a.email = e.getAttribute("email");
        a.password = e.getAttribute("password");
        a.firstName = e.getAttribute("firstName");
        a.telephone = e.getAttribute("telephone");
        a.group = e.getAttribute("group");
        a.timeZone = e.getAttribute("timeZone");
        a.admin = "yes".equals(e.getAttribute("admin"));
        a.digest = "yes".equals(e.getAttribute("digest"));
        for (Element r : children(e, "Right")) {
            a.rights.put(r.getAttribute("name"), r.getAttribute("value"));
        }
        for (Element m : children(e, "Module")) {
            a.modules.put(m.getAttribute("name"), m.getAttribute("value"));
        }
        for (Element m : children(e, "PartnerModule")) {
            a.partnerModules.add(m.getAttribute("name"));
        }
        for (Element o : children(e, "ClvrOption")) {
            a.clvrOptions.put(o.getAttribute("name"), Integer.valueOf(o.getAttribute("maxCameras")));
        }
        for (Element n : children(e, "Notifications")) {
            NamedNodeMap attrs = n.getAttributes();
            for (String name : new String[] {"pushEnabled", "motion", "cameraDown", "cameraDownPeriods", "lsuDown", "lsuDownPeriods"}) {
                a.notifications.put(name, attrs.getNamedItem(name) == null ? "" : n.getAttribute(name));
            }
        }
        for (Element n : children(e, "NotificationSetting")) {
            Map<String, String> setting = new LinkedHashMap<>();
            setting.put("NotificationType", n.getAttribute("type"));
            setting.put("IsEnabled", n.getAttribute("enabled"));
            setting.put("AlertDelay", n.getAttribute("alertDelay"));
            setting.put("RepeatTime", n.getAttribute("repeatTime"));
            setting.put("AlertByEmail", n.getAttribute("alertByEmail"));
            setting.put("AlertByPush", n.getAttribute("alertByPush"));
            a.alerts.put(n.getAttribute("type"), setting);
        }
        return a;
    }

    /**
     * Event and recording times are given in minutes before now (the data's load); a recording may
     * instead be given as a day before today and a time of day in the zone (the first account's).
     */
    private static Camera camera(Element e, long now, ZoneId zone) {
        Camera c = new Camera();
        c.id = e.getAttribute("id");
        c.name = e.getAttribute("name");
        c.zoneId = e.getAttribute("zone").isEmpty() ? "0" : e.getAttribute("zone");
        c.colour = e.getAttribute("colour");
        c.available = "yes".equals(e.getAttribute("available"));
        c.edgeRecording = "yes".equals(e.getAttribute("edgeRecording"));
        c.guardTour = "yes".equals(e.getAttribute("guardTour"));
        c.light = e.hasAttribute("light") ? e.getAttribute("light") : "OFF";
        c.imageMode = e.hasAttribute("imageMode") ? e.getAttribute("imageMode") : null;
        c.mountMode = e.hasAttribute("mountMode") ? e.getAttribute("mountMode") : null;
        c.diskId = e.hasAttribute("diskId") ? e.getAttribute("diskId") : null;
        c.lockingTotal = e.hasAttribute("lockingMinutes") ? Long.parseLong(e.getAttribute("lockingMinutes")) * 60_000 : 0;
        c.lockingDays = e.hasAttribute("lockingDays") ? Integer.parseInt(e.getAttribute("lockingDays")) : 0;
        fields(e, c.fields);
        for (Element w : children(e, "Wireless")) {
            c.wireless.put("SSID", w.getAttribute("ssid"));
            c.wireless.put("Band", w.getAttribute("band"));
            c.wireless.put("Encryption", w.getAttribute("encryption"));
            c.wireless.put("Password", w.getAttribute("password"));
            c.wireless.put("KeyType", w.getAttribute("keyType"));
        }
        for (Element p : children(e, "Preset")) {
            c.presets.put(p.getAttribute("id"), p.getAttribute("name"));
        }
        for (Element o : children(e, "Output")) {
            c.outputNames.put(o.getAttribute("id"), o.getAttribute("name"));
            c.outputs.put(o.getAttribute("id"), o.getAttribute("state"));
        }
        for (Element m : children(e, "Mode360")) {
            c.resolutions.put(m.getAttribute("image"), m.getAttribute("resolutions"));
        }
        for (Element s : children(e, "ImageSettings")) {
            for (String r : s.getAttribute("rotations").split(",")) {
                if (!r.isBlank()) {
                    c.rotations.add(r.trim());
                }
            }
            c.rotation = c.rotations.isEmpty() ? null : s.getAttribute("rotation");
            // Day/night, backlight and exposure come together (SupportsImageSettings); night view on its own.
            if (s.hasAttribute("dayNight")) {
                c.dayNight = s.getAttribute("dayNight");
                c.backlight = s.getAttribute("backlight");
                c.exposure = s.getAttribute("exposure");
                c.autoExposure = "yes".equals(s.getAttribute("autoExposure"));
                c.brightness = s.hasAttribute("brightness") ? s.getAttribute("brightness") : "0";
            }
            c.nightView = s.hasAttribute("nightView") ? s.getAttribute("nightView") : null;
        }
        for (Element v : children(e, "Event")) {
            Integer type = EVENT_TYPES.get(v.getAttribute("kind"));
            if (type == null) {
                throw new IllegalArgumentException("unknown event kind " + v.getAttribute("kind"));
            }
            c.events.add(new long[] {now - Long.parseLong(v.getAttribute("minutesAgo")) * 60_000, type});
        }
        for (Element r : children(e, "Recording")) {
            long start = r.hasAttribute("daysAgo")
                    ? Instant.ofEpochMilli(now).atZone(zone).toLocalDate().minusDays(Long.parseLong(r.getAttribute("daysAgo")))
                            .atTime(LocalTime.parse(r.getAttribute("at"))).atZone(zone).toInstant().toEpochMilli()
                    : now - Long.parseLong(r.getAttribute("minutesAgo")) * 60_000;
            Recording recording = c.record(start, r.hasAttribute("minutes") ? start + Long.parseLong(r.getAttribute("minutes")) * 60_000 : 0);
            recording.type = r.hasAttribute("type") ? r.getAttribute("type") : recording.type;
            recording.server = r.hasAttribute("server") ? r.getAttribute("server") : recording.server;
            if (r.hasAttribute("lockedMinutesAgo")) {
                recording.releaseAt = now - Long.parseLong(r.getAttribute("lockedMinutesAgo")) * 60_000 + c.lockingDays * 86_400_000L;
            }
            c.recordings.add(recording);
        }
        c.events.sort(Comparator.comparingLong(t -> t[0]));
        c.recordings.sort(Comparator.comparingLong(r -> r.start));
        return c;
    }

    /** Attributes named with a capital letter are API fields, sent as they are. */
    private static void fields(Element e, Map<String, String> fields) {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            String name = attrs.item(i).getNodeName();
            if (Character.isUpperCase(name.charAt(0))) {
                fields.put(name, attrs.item(i).getNodeValue());
            }
        }
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName()))) {
                list.add((Element) n);
            }
        }
        return list;
    }
}
