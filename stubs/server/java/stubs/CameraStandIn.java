// Stand-in for a network camera on the local network (not a real device): answers the UDP discovery hello and serves the camera's CGIs over HTTP.
package stubs;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A LAN camera for the plug-and-play wizard. On UDP 127.0.0.255:10669 it waits for the app's
 * "panasonic_sniffer &lt;seconds&gt; hello" and answers with a binary INFORM to 127.0.0.1:10669
 * (three times, 100 ms apart; at most one round a second, since the app sends hellos in a tight
 * loop). Its HTTP server on 127.0.0.1 takes Basic auth only, starting with admin/12345 (the
 * defaults of PanasonicCameraSetup and LoginCameraFragment), and keeps what Set calls tell it.
 *
 * <pre>
 * CameraStandIn cam = CameraStandIn.start("Front door", "WV-K-E100");
 * ... the cloud stand-in lists PANASONIC / WV-K-E100 (spaces removed) in getSupportedCameraModels ...
 * cam.requests();            // "hello", "/live/index.html", "/Set?Func=Admin&amp;Kind=1&amp;ID=...", ...
 * cam.settings().get("Pass"); // the camera's password now; also RHttpHost, RHttpPort, RID, ...
 * cam.mac();                 // "02-..." as the app stores and sends it
 * cam.close();
 * </pre>
 */
public final class CameraStandIn implements AutoCloseable {

    static final int UDP_PORT = 10669;
    static final byte[] IDENTIFIER = {0x20, 0x11, 0x1e, 0x11, 0x23, 0x1f, 0x1e, 0x19, 0x13, 0x00};

    private final String name, model;
    private final byte[] mac = new byte[6];
    private final Map<String, String> settings = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final byte[] jpeg;
    private final HttpServer http;
    private final DatagramSocket udp;
    private volatile boolean closed;
    private long lastAnswer;

    /** A camera with the default credentials admin/12345 on a free HTTP port. */
    public static CameraStandIn start(String name, String model) throws IOException {
        return start(name, model, "admin", "12345", 0);
    }

    /**
     * A camera with the given starting credentials (e.g. root123/admin123 for a PANASONICCONSUMER
     * model) on the given HTTP port (0: a free one). Note that the wizard's snapshot step ignores
     * the discovered port and asks port 80.
     */
    public static CameraStandIn start(String name, String model, String user, String pass, int httpPort) throws IOException {
        return new CameraStandIn(name, model, user, pass, httpPort);
    }

    private CameraStandIn(String name, String model, String user, String pass, int httpPort) throws IOException {
        this.name = name;
        this.model = model;
        int h = (name + "/" + model).hashCode();
        mac[0] = 0x02; // locally administered
        for (int i = 1; i < 6; i++) mac[i] = (byte) (h >>> (8 * (i - 1)) ^ i * 37);
        settings.put("ID", user);
        settings.put("Pass", pass);
        jpeg = jpeg(new Color(40, 110, 170));

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "camera-http"); t.setDaemon(true); return t; }));
        http.start();

        DatagramSocket s = new DatagramSocket(null);
        s.setReuseAddress(true);
        try {
            // Bound to the address the hello goes to, so Linux hands the hello to this socket rather
            // than to the app's wildcard listener, and the INFORMs to 127.0.0.1 go only to the app.
            s.bind(new InetSocketAddress("127.0.0.255", UDP_PORT));
        } catch (IOException e) {
            // Fallback: the wildcard address, shared with the app's listener through SO_REUSEADDR.
            // Then both sockets may see both kinds of packets; only hellos are answered, so our own
            // INFORMs are ignored, but the kernel may deliver a packet to only one of the sockets.
            s.close();
            s = new DatagramSocket(null);
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(UDP_PORT));
        }
        udp = s;
        Thread t = new Thread(this::listen, "camera-udp");
        t.setDaemon(true);
        t.start();
    }

    public int httpPort() { return http.getAddress().getPort(); }

    /** The MAC as the app formats it: upper case, dash separated. */
    public String mac() {
        StringBuilder b = new StringBuilder();
        for (byte x : mac) b.append(b.length() > 0 ? "-" : "").append(String.format("%02X", x));
        return b.toString();
    }

    /** Everything Set calls stored (their parameters but Func and Kind), with "ID"/"Pass" the credentials. */
    public Map<String, String> settings() { synchronized (settings) { return new LinkedHashMap<>(settings); } }

    /** Each HTTP path+query received (raw), and "hello" for each run of hellos with nothing between. */
    public List<String> requests() { synchronized (requests) { return new ArrayList<>(requests); } }

    @Override
    public void close() {
        closed = true;
        udp.close();
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    private void listen() {
        byte[] buf = new byte[2048];
        while (!closed) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(p);
            } catch (IOException e) {
                if (closed) return;
                continue;
            }
            String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1).trim();
            if (!text.startsWith("panasonic_sniffer ") || !text.endsWith(" hello")) continue; // e.g. our own INFORM
            synchronized (requests) {
                if (requests.isEmpty() || !requests.get(requests.size() - 1).equals("hello")) requests.add("hello");
            }
            long now = System.currentTimeMillis();
            if (now - lastAnswer < 1000) continue;
            lastAnswer = now;
            byte[] inform = inform();
            try {
                for (int i = 0; i < 3 && !closed; i++) {
                    if (i > 0) Thread.sleep(100);
                    udp.send(new DatagramPacket(inform, inform.length, InetAddress.getLoopbackAddress(), UDP_PORT));
                }
            } catch (IOException | InterruptedException e) {
                if (closed) return;
            }
        }
    }

    /**
     * The INFORM as PanasonicPacketParser reads it: 00 01 at 0, type 00 0E at 4, MAC at 6-11, the
     * identifier at 24, fields from 48 (2-byte code, 2-byte length, both big-endian, then the data),
     * FF FF, and a big-endian checksum of 1 + the sum of all bytes before it.
     */
    byte[] inform() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] head = new byte[48];
        head[1] = 0x01;
        head[5] = 0x0e;
        System.arraycopy(mac, 0, head, 6, 6);
        System.arraycopy(IDENTIFIER, 0, head, 24, IDENTIFIER.length);
        b.write(head, 0, head.length);
        field(b, 0x0020, new byte[] {127, 0, 0, 1});
        field(b, 0x0025, new byte[] {(byte) (httpPort() >> 8), (byte) httpPort()});
        field(b, 0x00A7, name.getBytes(StandardCharsets.UTF_8));
        field(b, 0x00A8, model.getBytes(StandardCharsets.UTF_8));
        b.write(0xff);
        b.write(0xff);
        int sum = 1;
        for (byte x : b.toByteArray()) sum += x & 0xff;
        b.write(sum >> 8);
        b.write(sum);
        return b.toByteArray();
    }

    private static void field(ByteArrayOutputStream b, int code, byte[] data) {
        b.write(code >> 8);
        b.write(code);
        b.write(data.length >> 8);
        b.write(data.length);
        b.write(data, 0, data.length);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath(), query = ex.getRequestURI().getRawQuery();
            requests.add(path + (query == null ? "" : "?" + query));
            if (!authorised(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + model + "\"");
                reply(ex, 401, "text/plain", "401 Unauthorized".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            Map<String, String> q = query(query);
            if (path.equals("/live/index.html")) {
                reply(ex, 200, "text/html", ("<html><head><title>" + name + "</title></head><body><img src=\"/cgi-bin/snapshot.cgi\"></body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/Get") && "CameraName".equals(q.get("Func"))) {
                reply(ex, 200, "text/plain", name.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/Set") && q.containsKey("Func")) {
                if ("Admin".equals(q.get("Func")) && (isEmpty(q.get("ID")) || isEmpty(q.get("Pass")))) {
                    reply(ex, 400, "text/plain", "ID and Pass required".getBytes(StandardCharsets.US_ASCII));
                    return;
                }
                synchronized (settings) {
                    q.forEach((k, v) -> { if (!k.equals("Func") && !k.equals("Kind")) settings.put(k, v); });
                }
                reply(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.US_ASCII));
            } else if (path.equals("/SnapshotJPEG") || path.equals("/cgi-bin/snapshot.cgi")
                    || path.equals("/axis-cgi/jpg/image.cgi") || path.equals("/Streaming/channels/1/picture")) {
                reply(ex, 200, "image/jpeg", jpeg);
            } else {
                reply(ex, 404, "text/plain", "404 Not Found".getBytes(StandardCharsets.US_ASCII));
            }
        } finally {
            ex.close();
        }
    }

    private boolean authorised(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return false;
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        synchronized (settings) {
            return pair.equals(settings.get("ID") + ":" + settings.get("Pass"));
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static boolean isEmpty(String s) { return s == null || s.isEmpty(); }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] jpeg(Color colour) {
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, 200, 200);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
