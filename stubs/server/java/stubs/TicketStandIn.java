// Stand-in for the support ticket service (not the real one): a small local HTTPS server that takes the app's new tickets.
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;


import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The support ticket service at https://support.example/api/v2/tickets.json: on 127.0.0.1 at port
 * 443 (the port of the app's URL; the name reaches 127.0.0.1 through the hosts file given by
 * -Djdk.net.hosts.file), over TLS with the key in the PKCS12 keystore named by the system property
 * stubs.keystore (default target/stub-keystore.p12, password from stubs.keystore.password, default
 * "changeit"; its SAN names support.example).
 *
 * <p>A POST whose body is {"ticket":{"requester":{"name","email"},"subject","comment":{"body"},
 * "fields":{...}}} with a Basic Authorization header of a user and a password is answered 201 with
 * {"ticket":{"id":N,...},"audit":{"id":M,"ticket_id":N,...}}, N a new number each time (rising);
 * one without Basic credentials 401 with {"error":"Couldn't authenticate you"}; one whose body is
 * no JSON 400, and one that lacks the requester's e-mail, the subject or the comment's body 422,
 * each with {"error":"...","description":"...","details":{...}}. Other paths answer 404, other
 * methods 405, both with an "error" body.
 *
 * <pre>
 * TicketStandIn tickets = TicketStandIn.start();   // needs port 443 on 127.0.0.1
 * ... the app posts a ticket ...
 * tickets.bodies();          // each request body received, oldest first
 * tickets.ticketIds();       // the ticket ids issued, in order: ["5001", "5002", ...]
 * tickets.authorizations();  // each request's Authorization header ("" for none): ["Basic YWdl..."]
 * tickets.close();
 * </pre>
 */
public final class TicketStandIn implements AutoCloseable {

    /** The host and port of the app's URL, and its path. */
    public static final String HOST = "support.example";
    public static final int PORT = 443;
    public static final String PATH = "/api/v2/tickets.json";

    /** The first ticket id issued; each next one is one higher. */
    private static final long FIRST_ID = 5001;

    private final HttpsServer server;
    private final ExecutorService executor;
    private final List<String> bodies = Collections.synchronizedList(new ArrayList<>());
    private final List<String> ticketIds = Collections.synchronizedList(new ArrayList<>());
    private final List<String> authorizations = Collections.synchronizedList(new ArrayList<>());
    private long nextId = FIRST_ID;

    private TicketStandIn() throws Exception {
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        server = HttpsServer.create(new InetSocketAddress(loopback, PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(CloudStandIn.tls()));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ticket-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::exchange);
    }

    /** Starts serving on 127.0.0.1:443. */
    public static TicketStandIn start() throws Exception {
        TicketStandIn standIn = new TicketStandIn();
        standIn.server.start();
        return standIn;
    }

    /** A copy of every request body received so far (any path), oldest first. */
    public List<String> bodies() {
        synchronized (bodies) {
            return new ArrayList<>(bodies);
        }
    }

    /** The ids of the tickets made so far, in the order issued. */
    public List<String> ticketIds() {
        synchronized (ticketIds) {
            return new ArrayList<>(ticketIds);
        }
    }

    /** Each request's Authorization header as received ("" when it had none), oldest first. */
    public List<String> authorizations() {
        synchronized (authorizations) {
            return new ArrayList<>(authorizations);
        }
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String authorization = ex.getRequestHeaders().getFirst("Authorization");
            bodies.add(body);
            authorizations.add(authorization == null ? "" : authorization);
            String path = ex.getRequestURI().getPath();
            if (!PATH.equals(path)) {
                send(ex, 404, error("InvalidEndpoint", "Not found", null));
            } else if (!"POST".equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Allow", "POST");
                send(ex, 405, error("InvalidEndpoint", "Only POST makes a ticket here", null));
            } else if (!basicCredentials(authorization)) {
                send(ex, 401, "{\"error\":\"Couldn't authenticate you\"}");
            } else {
                create(ex, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, error("InternalError", "Stand-in failure: " + e, null));
        } finally {
            ex.close();
        }
    }

    private void create(HttpExchange ex, String body) throws IOException {
        Object parsed;
        try {
            parsed = Json.parse(body);
        } catch (IllegalArgumentException e) {
            send(ex, 400, error("InvalidValue", "The body is no JSON: " + e.getMessage(), null));
            return;
        }
        Object ticket = member(parsed, "ticket");
        String email = text(member(member(ticket, "requester"), "email"));
        String name = text(member(member(ticket, "requester"), "name"));
        String subject = text(member(ticket, "subject"));
        String comment = text(member(member(ticket, "comment"), "body"));

        Map<String, String> missing = new LinkedHashMap<>();
        if (email.isEmpty()) {
            missing.put("requester", "Requester: Email is missing");
        }
        if (subject.isEmpty()) {
            missing.put("subject", "Subject: cannot be blank");
        }
        if (comment.isEmpty()) {
            missing.put("comment", "Comment: cannot be blank");
        }
        if (!missing.isEmpty()) {
            send(ex, 422, error("RecordInvalid", "Record validation errors", missing));
            return;
        }

        long id;
        synchronized (ticketIds) {
            id = nextId++;
            ticketIds.add(String.valueOf(id));
        }
        String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        StringBuilder fields = new StringBuilder();
        Object given = member(ticket, "fields");
        if (given instanceof Map) {
            for (Map.Entry<?, ?> f : ((Map<?, ?>) given).entrySet()) {
                fields.append(fields.length() == 0 ? "" : ",")
                        .append("{\"id\":").append(Json.quote(String.valueOf(f.getKey())))
                        .append(",\"value\":").append(Json.quote(text(f.getValue()))).append('}');
            }
        }
        String reply = "{\"ticket\":{\"id\":" + id
                + ",\"url\":" + Json.quote("https://" + HOST + "/api/v2/tickets/" + id + ".json")
                + ",\"created_at\":" + Json.quote(now)
                + ",\"subject\":" + Json.quote(subject)
                + ",\"description\":" + Json.quote(comment)
                + ",\"status\":\"new\""
                + ",\"requester\":{\"name\":" + Json.quote(name) + ",\"email\":" + Json.quote(email) + "}"
                + ",\"custom_fields\":[" + fields + "]}"
                + ",\"audit\":{\"id\":" + (id * 10 + 1) + ",\"ticket_id\":" + id
                + ",\"created_at\":" + Json.quote(now) + "}}";
        send(ex, 201, reply);
    }

    /** Whether the header is "Basic " and the Base64 of "user:password", both parts non-empty. */
    private static boolean basicCredentials(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        int colon = decoded.indexOf(':');
        return colon > 0 && colon < decoded.length() - 1;
    }

    private static String error(String error, String description, Map<String, String> details) {
        StringBuilder out = new StringBuilder("{\"error\":").append(Json.quote(error))
                .append(",\"description\":").append(Json.quote(description));
        if (details != null) {
            out.append(",\"details\":{");
            String comma = "";
            for (Map.Entry<String, String> d : details.entrySet()) {
                out.append(comma).append(Json.quote(d.getKey())).append(":[{\"description\":")
                        .append(Json.quote(d.getValue())).append("}]");
                comma = ",";
            }
            out.append('}');
        }
        return out.append('}').toString();
    }

    /** The member of a parsed object, or null when it is no object or has no such member. */
    private static Object member(Object object, String name) {
        return object instanceof Map ? ((Map<?, ?>) object).get(name) : null;
    }

    /** A parsed string (or number, true, false) trimmed, "" for null, objects and arrays. */
    private static String text(Object value) {
        return value instanceof String ? ((String) value).trim() : "";
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * Just enough JSON: objects become LinkedHashMaps, arrays Lists, strings Strings; numbers,
     * true and false stay as their text (a String) and null is null.
     */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object value = p.value();
            p.space();
            if (p.i != p.s.length()) {
                throw p.fail("the end of the body");
            }
            return value;
        }

        static String quote(String value) {
            StringBuilder out = new StringBuilder("\"");
            for (char c : value.toCharArray()) {
                switch (c) {
                    case '"': out.append("\\\""); break;
                    case '\\': out.append("\\\\"); break;
                    case '\n': out.append("\\n"); break;
                    case '\r': out.append("\\r"); break;
                    case '\t': out.append("\\t"); break;
                    default:
                        if (c < 0x20) {
                            out.append(String.format("\\u%04x", (int) c));
                        } else {
                            out.append(c);
                        }
                }
            }
            return out.append('"').toString();
        }

        private Object value() {
            space();
            if (i >= s.length()) {
                throw fail("a value");
            }
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> object = new LinkedHashMap<>();
                i++;
                space();
                if (peek('}')) {
                    return object;
                }
                do {
                    space();
                    if (i >= s.length() || s.charAt(i) != '"') {
                        throw fail("a member name");
                    }
                    String name = string();
                    space();
                    expect(':');
                    object.put(name, value());
                    space();
                } while (peek(','));
                expect('}');
                return object;
            }
            if (c == '[') {
                List<Object> array = new ArrayList<>();
                i++;
                space();
                if (peek(']')) {
                    return array;
                }
                do {
                    array.add(value());
                    space();
                } while (peek(','));
                expect(']');
                return array;
            }
            if (c == '"') {
                return string();
            }
            int start = i;
            while (i < s.length() && "+-.0123456789eEtruefalsn".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String word = s.substring(start, i);
            if (word.isEmpty()) {
                throw fail("a value");
            }
            if (word.equals("null")) {
                return null;
            }
            if (word.equals("true") || word.equals("false") || word.matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?")) {
                return word;
            }
            throw fail("a value, not " + word);
        }

        private String string() {
            StringBuilder out = new StringBuilder();
            i++;
            while (i < s.length()) {
                char c = s.charAt(i++);
                if (c == '"') {
                    return out.toString();
                }
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                if (i >= s.length()) {
                    break;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u':
                        if (i + 4 > s.length()) {
                            throw fail("four hex digits");
                        }
                        try {
                            out.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        } catch (NumberFormatException x) {
                            throw fail("four hex digits");
                        }
                        i += 4;
                        break;
                    default: out.append(e); // \" \\ \/
                }
            }
            throw fail("the end of a string");
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private boolean peek(char c) {
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) {
                throw fail("'" + c + "'");
            }
        }

        private IllegalArgumentException fail(String wanted) {
            return new IllegalArgumentException("expected " + wanted + " at " + i);
        }
    }
}
