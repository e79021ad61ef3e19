// Local replacement of the project's server (stand-in, JDK only, com.sun.net.httpserver).
// It answers from what it holds: the data file it loads (users, master data, measurements, photos,
// enclosures) and what the app uploads (devices, plots, measurements, photos), kept in memory.
// Run: javac -d /tmp/server stubs/server/*.java && java -cp /tmp/server server.Server 8080 stubs/server/data.json stubs/server/users.json
// Requests (all under /api/, Basic authentication checked against the users file, a JSON array):
//   POST devices                     sign-in and device registration (Device JSON in and out)
//   GET  {collection}                master data (routes, plots, crops, ...), ?municipalities=a,b or ?entities=1,2
//   POST plots | measurements        upload of a new plot or measurement; the answer carries its server id
//   POST measurements/{id}/photos    photo bytes, ?name=file.jpg; answers {id, url, name}
//   GET  measurements/count[/..]     number of measurements, ?lastId=N
//   GET  measurements[/..]           measurements, ?lastId=N
//   GET  plots/{id}/measurements     a plot's measurements, ?size=&page=&lastId=
//   GET  measurements/{id}/photos    a measurement's photos (id, name, url)
//   GET  photos/{id}/content         a photo's bytes
//   GET  plotinfo                    plot polygons or enclosures, ?op=&bbox=minX,minY,maxX,maxY&srs= (no authentication)
// Unknown user: 403. Wrong password: 401. Login results: 0 ok, 1 register, else the user's "result".
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Server {

    public static final long RESULT_OK = 0;
    public static final long RESULT_REGISTER = 1;

    private final HttpServer http;
    private final Map<String, Object> data;
    public final List<String> requestLog = Collections.synchronizedList(new ArrayList<String>());

    @SuppressWarnings("unchecked")
    public Server(int port, String dataFile, String usersFile) throws IOException {
        data = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        data.put("users", Json.parse(new String(Files.readAllBytes(Paths.get(usersFile)), StandardCharsets.UTF_8)));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String file = args.length > 1 ? args[1] : "stubs/server/data.json";
        String users = args.length > 2 ? args[2] : "stubs/server/users.json";
        Server server = new Server(port, file, users);
        System.out.println("Server listening on http://127.0.0.1:" + server.getPort() + "/api/");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            requestLog.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            if (!path.startsWith("/api/")) {
                send(ex, 404, null);
                return;
            }
            List<String> seg = new ArrayList<>(Arrays.asList(path.substring(5).split("/")));
            if (seg.get(0).equals("plotinfo")) {
                sendJson(ex, plotInfo(query));
                return;
            }
            Map<String, Object> user = user(ex);
            if (user == null) return;
            byte[] body = readAll(ex.getRequestBody());
            synchronized (this) {
                route(ex, ex.getRequestMethod(), seg, query, user, body);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 400, null);
        } finally {
            ex.close();
        }
    }

    @SuppressWarnings("unchecked")
    private void route(HttpExchange ex, String method, List<String> seg, Map<String, String> query,
                       Map<String, Object> user, byte[] body) throws IOException {
        String first = seg.get(0);
        if (method.equals("POST")) {
            if (first.equals("devices")) {
                sendJson(ex, login(user, (Map<String, Object>) Json.parse(utf8(body))));
            } else if (first.equals("measurements") && seg.size() == 3 && seg.get(2).equals("photos")) {
                sendJson(ex, addPhoto(Long.parseLong(seg.get(1)), query.get("name"), body, ex));
            } else if (seg.size() == 1 && data.get(first) instanceof List) {
                Map<String, Object> item = (Map<String, Object>) Json.parse(utf8(body));
                if (first.equals("measurements")) {
                    item.remove("photos");
                    item.put("hasPhotos", false);
                }
                item.put("id", nextId(list(first)));
                list(first).add(item);
                sendJson(ex, item);
            } else {
                send(ex, 404, null);
            }
            return;
        }
        if (first.equals("photos") && seg.size() == 3 && seg.get(2).equals("content")) {
            Map<String, Object> photo = find(list("photos"), Long.parseLong(seg.get(1)));
            if (photo == null) send(ex, 404, null);
            else send(ex, 200, Base64.getDecoder().decode((String) photo.get("content")));
        } else if (first.equals("measurements") && seg.size() > 1 && seg.get(1).equals("count")) {
            sendJson(ex, (long) measurements(null, query).size());
        } else if (first.equals("measurements") && seg.size() == 3 && seg.get(2).equals("photos")) {
            sendJson(ex, photos(Long.parseLong(seg.get(1)), ex));
        } else if (first.equals("measurements")) {
            sendJson(ex, measurements(null, query));
        } else if (first.equals("plots") && seg.size() == 3 && seg.get(2).equals("measurements")) {
            List<Map<String, Object>> all = measurements(Long.parseLong(seg.get(1)), query);
            int size = query.containsKey("size") ? Integer.parseInt(query.get("size")) : all.size();
            int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 0;
            int from = Math.min(all.size(), page * size);
            sendJson(ex, new ArrayList<>(all.subList(from, Math.min(all.size(), from + size))));
        } else if (seg.size() == 1 && data.get(first) instanceof List && !first.equals("users")
                && !first.equals("photos")) {
            sendJson(ex, selection(list(first), user, query));
        } else {
            send(ex, 404, null);
        }
    }

    // Basic authentication against the users of the data file; refuses anything else.
    private Map<String, Object> user(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Only the exact prefix "Basic " is accepted, although HTTP treats the scheme name as
        // case-insensitive, and the 401 answers sent here carry no WWW-Authenticate header, which
        // HTTP asks of a 401.
        if (auth == null || !auth.startsWith("Basic ")) {
            send(ex, 401, null);
            return null;
        }
        String[] pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        for (Map<String, Object> u : list("users")) {
            if (pair[0].equals(u.get("login"))) {
                if (pair.length == 2 && pair[1].equals(u.get("password"))) return u;
                send(ex, 401, null);
                return null;
            }
        }
        send(ex, 403, null);
        return null;
    }

    // The device answer: the user's result, role flags and selection lists. A user with a device
    // list must register an unknown device by sending its name.
    @SuppressWarnings("unchecked")
    private Map<String, Object> login(Map<String, Object> user, Map<String, Object> device) {
        Map<String, Object> answer = new LinkedHashMap<>(device);
        long result = user.containsKey("result") ? ((Number) user.get("result")).longValue() : RESULT_OK;
        List<Object> devices = (List<Object>) user.get("devices");
        if (devices != null && !devices.contains(device.get("deviceId"))) {
            String name = (String) device.get("name");
            if (name == null || name.trim().isEmpty()) {
                result = RESULT_REGISTER;
            } else {
                devices.add(device.get("deviceId"));
            }
        }
        for (Map.Entry<String, Object> e : user.entrySet()) {
            if (!Arrays.asList("login", "password", "devices", "result").contains(e.getKey())) {
                answer.put(e.getKey(), e.getValue());
            }
        }
        answer.put("result", result);
        return answer;
    }

    // Items of the user's municipalities (property "municipality") or entities ("entityId"),
    // narrowed to the requested ones; items carrying neither belong to everybody.
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> selection(List<Map<String, Object>> items, Map<String, Object> user,
                                                Map<String, String> query) {
        List<String> municipalities = strings((List<Object>) user.get("municipalityCodes"));
        List<String> entities = user.get("entities") == null ? new ArrayList<String>()
                : new ArrayList<>(((Map<String, Object>) user.get("entities")).keySet());
        if (query.containsKey("municipalities")) municipalities.retainAll(Arrays.asList(query.get("municipalities").split(",")));
        if (query.containsKey("entities")) entities.retainAll(Arrays.asList(query.get("entities").split(",")));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> item : items) {
            Object m = item.get("municipality");
            Object e = item.get("entityId");
            if ((m == null && e == null) || (m != null && municipalities.contains(m.toString()))
                    || (e != null && entities.contains(e.toString()))) {
                // What the app filters plots by: the municipality's name and the entity's id.
                Map<String, Object> copy = new LinkedHashMap<>(item);
                for (Map<String, Object> municipality : list("municipalities")) {
                    if (municipality.get("code").equals(m)) copy.put("municipalityFilterName", municipality.get("name"));
                }
                if (e != null) copy.put("entityFilterId", e);
                out.add(copy);
            }
        }
        return out;
    }

    // Measurements with an id above lastId (all without it), of one plot when plotId is set, by id.
    private List<Map<String, Object>> measurements(Long plotId, Map<String, String> query) {
        long lastId = query.containsKey("lastId") ? Long.parseLong(query.get("lastId")) : Long.MIN_VALUE;
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : list("measurements")) {
            if (id(m) > lastId && (plotId == null || plotId.equals(((Number) m.get("plot")).longValue()))) {
                Map<String, Object> copy = new LinkedHashMap<>(m);
                copy.put("hasPhotos", !photos(id(m), null).isEmpty());
                out.add(copy);
            }
        }
        out.sort((a, b) -> Long.compare(id(a), id(b)));
        return out;
    }

    private List<Map<String, Object>> photos(long measurementId, HttpExchange ex) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> p : list("photos")) {
            if (((Number) p.get("measurement")).longValue() == measurementId) {
                Map<String, Object> copy = new LinkedHashMap<>(p);
                copy.remove("content");
                copy.remove("measurement");
                if (ex != null) copy.put("url", base(ex) + "photos/" + id(p) + "/content");
                out.add(copy);
            }
        }
        return out;
    }

    private Map<String, Object> addPhoto(long measurementId, String name, byte[] bytes, HttpExchange ex) {
        Map<String, Object> measurement = find(list("measurements"), measurementId);
        if (measurement == null) throw new IllegalArgumentException("Unknown measurement " + measurementId);
        Map<String, Object> photo = new LinkedHashMap<>();
        photo.put("id", nextId(list("photos")));
        photo.put("name", name);
        photo.put("measurement", measurementId);
        photo.put("content", Base64.getEncoder().encodeToString(bytes));
        list("photos").add(photo);
        Map<String, Object> answer = new LinkedHashMap<>(photo);
        answer.remove("content");
        answer.remove("measurement");
        answer.put("url", base(ex) + "photos/" + photo.get("id") + "/content");
        return answer;
    }

    // The plot polygons (op "plots") or the enclosures (any other op) that meet the bbox,
    // as a GeoJSON FeatureCollection in EPSG:4326.
    @SuppressWarnings("unchecked")
    private Map<String, Object> plotInfo(Map<String, String> query) {
        double[] box = new double[4];
        String[] parts = query.get("bbox").split(",");
        for (int k = 0; k < 4; k++) box[k] = Double.parseDouble(parts[k]);
        String srs = query.get("srs");
        if (srs != null && (srs.endsWith("900913") || srs.endsWith("3857"))) {
            double[] min = toLonLat(box[0], box[1]);
            double[] max = toLonLat(box[2], box[3]);
            box = new double[]{min[0], min[1], max[0], max[1]};
        }
        List<Object> source = new ArrayList<>();
        if ("plots".equals(query.get("op"))) {
            for (Map<String, Object> plot : list("plots")) {
                Object g = plot.get("geometry");
                if (g instanceof String) g = Json.parse((String) g);
                if (g instanceof Map) source.addAll((List<Object>) ((Map<String, Object>) g).get("features"));
            }
        } else if (data.get("enclosures") instanceof Map) {
            source.addAll((List<Object>) ((Map<String, Object>) data.get("enclosures")).get("features"));
        }
        List<Object> features = new ArrayList<>();
        for (Object f : source) {
            double[] featureBox = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
            bounds(((Map<String, Object>) ((Map<String, Object>) f).get("geometry")).get("coordinates"), featureBox);
            if (featureBox[0] <= box[2] && featureBox[2] >= box[0] && featureBox[1] <= box[3] && featureBox[3] >= box[1]) features.add(f);
        }
        Map<String, Object> collection = new LinkedHashMap<>();
        collection.put("type", "FeatureCollection");
        collection.put("features", features);
        return collection;
    }

    @SuppressWarnings("unchecked")
    private static void bounds(Object coordinates, double[] box) {
        List<Object> values = (List<Object>) coordinates;
        if (!values.isEmpty() && values.get(0) instanceof Number) {
            double x = ((Number) values.get(0)).doubleValue();
            double y = ((Number) values.get(1)).doubleValue();
            box[0] = Math.min(box[0], x);
            box[1] = Math.min(box[1], y);
            box[2] = Math.max(box[2], x);
            box[3] = Math.max(box[3], y);
        } else {
            for (Object value : values) bounds(value, box);
        }
    }

    private static double[] toLonLat(double x, double y) {
        double r = 6378137.0;
        return new double[]{Math.toDegrees(x / r), Math.toDegrees(2 * Math.atan(Math.exp(y / r)) - Math.PI / 2)};
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> list(String name) {
        Object items = data.get(name);
        if (items == null) {
            items = new ArrayList<>();
            data.put(name, items);
        }
        return (List<Map<String, Object>>) items;
    }

    private static Map<String, Object> find(List<Map<String, Object>> items, long id) {
        for (Map<String, Object> item : items) {
            if (id(item) == id) return item;
        }
        return null;
    }

    private static long id(Map<String, Object> item) {
        return ((Number) item.get("id")).longValue();
    }

    private static long nextId(List<Map<String, Object>> items) {
        long max = 0;
        for (Map<String, Object> item : items) max = Math.max(max, id(item));
        return max + 1;
    }

    private static List<String> strings(List<Object> values) {
        List<String> out = new ArrayList<>();
        if (values != null) for (Object v : values) out.add(v.toString());
        return out;
    }

    private static String base(HttpExchange ex) {
        return "http://127.0.0.1:" + ex.getLocalAddress().getPort() + "/api/";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String p : raw.split("&")) {
            String[] kv = p.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String utf8(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    private static void sendJson(HttpExchange ex, Object value) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        send(ex, 200, Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
