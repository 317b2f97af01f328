/*
 * Stands in for the app's server, which can't be had here: a small server on the JDK's HttpServer
 * that answers every endpoint the app calls ("/app?action=NAME"), from the data files in stubs/data/
 * (read relative to the working directory, the project root). Sessions live in memory; uploads,
 * recalls and logs go to a temp folder of its own. Tests start it with StubServer.start(0); by hand:
 * java -cp <test class path> stubs.StubServer [port]   (port 8089 by default, the app's baseURL).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    private static final File DATA = new File("stubs/data");
    /** Actions answered as JSON for an open session; every other unknown action is a web page. */
    private static final Set<String> SESSION_CALLS = Set.of("logout", "locationInfo", "camera", "dbRecall", "imageRecall",
            "error", "registerFcm", "fcmLog", "sql", "cellTower", "device", "userLocation", "graphics");

    private final HttpServer http;
    private final File store;
    private final Map<String, String> sessions = new ConcurrentHashMap<>(); // sessionId -> loginId
    private final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<>();
    private final Map<String, File> stored = new ConcurrentHashMap<>();
    private final AtomicInteger notificationId = new AtomicInteger(100);

    private StubServer(int port) throws IOException {
        store = Files.createTempDirectory("stub-server").toFile();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Server stand-in at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8089).baseUrl());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://localhost:" + port() + "/app?action=";
    }

    public void stop() {
        http.stop(0);
    }

    /** Every request to that action, in order: its fields (for a multipart POST, the JSON's fields plus "file"). */
    public List<Map<String, String>> received(String action) {
        return new ArrayList<>(received.getOrDefault(action, List.of()));
    }

    /** A file that an upload or recall stored, by its name; null if none. */
    public File storedFile(String name) {
        return stored.get(name);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), fields);
        String action = String.valueOf(fields.remove("action"));
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String reply;
        String contentType = "application/json; charset=utf-8";
        int code = 200;
        try {
            byte[] file = null;
            if (type.startsWith("multipart/form-data")) {
                file = multipart(body, type, fields);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), fields);
            }
            if (action.equals("graphicFile")) {
                reply = Base64.getEncoder().encodeToString(Files.readAllBytes(new File(DATA, "graphics/" + new File(fields.get("name")).getName()).toPath()));
                contentType = "text/plain";
            } else if (action.equals("list")) {
                ex.getResponseHeaders().add("Set-Cookie", "serverId=" + UUID.randomUUID() + "; Path=/");
                reply = ok().toString();
            } else if (action.equals("login") || action.equals("settings") || action.equals("settingsOnLogout")) {
                reply = (action.equals("login") ? login(fields) : settings(action.equals("settings") ? sessions.get(String.valueOf(fields.get("sessionId"))) : null)).toString();
            } else if (SESSION_CALLS.contains(action)) {
                reply = sessionCall(action, fields, file).toString();
            } else {
                reply = page(action, fields, ex.getRequestHeaders().getFirst("Cookie"));
                contentType = "text/html; charset=utf-8";
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = "error: " + e;
            code = 500;
        }
        received.computeIfAbsent(action, k -> new CopyOnWriteArrayList<>()).add(fields);
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private JSONObject login(Map<String, String> fields) throws Exception {
        JSONArray users = new JSONArray(read("users.json"));
        JSONObject login = new JSONObject();
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("email").equals(fields.get("email")) && user.getString("password").equals(fields.get("password"))) {
                String sessionId = UUID.randomUUID().toString();
                sessions.put(sessionId, user.getString("loginId"));
                return new JSONObject().put("login", login.put("status", "success").put("loginId", user.getString("loginId"))
                        .put("loginType", user.getString("loginType")).put("sessionId", sessionId)
                        .put("message", "Login successful").put("email", user.getString("email")));
            }
        }
        // ActivityLogin reads every key before the message, so the failed answer carries them all.
        return new JSONObject().put("login", login.put("status", "failed").put("loginId", "").put("loginType", "")
                .put("sessionId", "").put("message", "Wrong email or password").put("email", String.valueOf(fields.get("email"))));
    }

    /** Categories and the version fields for anyone; for an open session also its cases and the rest. */
    private JSONObject settings(String loginId) throws Exception {
        JSONObject all = new JSONObject(read("settings.json"));
        JSONObject reply = new JSONObject().put("cats", new JSONArray(read("cats.json")));
        if (loginId == null) {
            reply.put("settings", new JSONObject().put("currentVersion", all.getString("currentVersion")).put("upgrade", all.getString("upgrade")));
        } else {
            JSONArray cases = new JSONObject(read("cases.json")).optJSONArray(loginId);
            JSONArray names = new JSONArray(read("graphics.json"));
            JSONArray graphics = new JSONArray();
            for (int i = 0; i < names.length(); i++) {
                graphics.put(new JSONObject().put("url", baseUrl() + "graphicFile&name=" + names.getString(i)).put("name", names.getString(i)));
            }
            reply.put("master", cases == null ? new JSONArray() : cases).put("cities", new JSONArray(read("cities.json")))
                    .put("cityCats", new JSONArray(read("cityCats.json"))).put("form", new JSONArray(read("forms.json")))
                    .put("settings", all.put("uploadUrl", baseUrl())).put("sideMenuCats", new JSONArray(read("sideMenu.json")))
                    .put("graphics", graphics);
        }
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(reply.toString().getBytes(StandardCharsets.UTF_8))) {
            hash.append(String.format("%02x", b));
        }
        return reply.put("hash", new JSONObject().put("name", hash.toString()));
    }

    /** The calls of a logged-in user: each stores what it got under the user's folder and acknowledges. */
    private JSONObject sessionCall(String action, Map<String, String> fields, byte[] file) throws Exception {
        String sessionId = String.valueOf(fields.get("sessionId"));
        String loginId = sessions.get(sessionId);
        if (loginId == null) {
            return new JSONObject().put("status", "failed").put("message", "Session expired");
        }
        File folder = new File(store, loginId);
        folder.mkdirs();
        if (action.equals("logout")) {
            sessions.remove(sessionId);
        } else if (action.equals("locationInfo")) {
            JSONArray cities = new JSONArray(read("cities.json"));
            JSONObject nearest = null;
            double best = Double.MAX_VALUE;
            for (int i = 0; i < cities.length(); i++) {
                JSONObject city = cities.getJSONObject(i);
                double dLat = city.getDouble("lat") - Double.parseDouble(fields.get("lat"));
                double dLon = city.getDouble("lon") - Double.parseDouble(fields.get("lon"));
                if (dLat * dLat + dLon * dLon < best) {
                    best = dLat * dLat + dLon * dLon;
                    nearest = city;
                }
            }
            return new JSONObject().put("jsonObject1", new JSONObject().put("location", new JSONArray()
                    .put(new JSONObject().put("name", nearest.getString("name")).put("cityId", nearest.getInt("id")))));
        }
        // A form POST carries the picture as base64 in "image", named by "id"; a multipart POST carries the file itself.
        if (file == null && fields.containsKey("image")) {
            file = Base64.getMimeDecoder().decode(fields.remove("image"));
            fields.put("file", new File(fields.get("id")).getName());
        }
        if (file != null) {
            File saved = new File(folder, fields.get("file"));
            Files.write(saved.toPath(), file);
            Files.writeString(new File(folder, saved.getName() + ".json").toPath(), new JSONObject(fields).toString());
            stored.put(saved.getName(), saved);
        }
        try (Writer log = new FileWriter(new File(folder, action + ".log"), true)) {
            log.write(new JSONObject(fields).toString() + "\n");
        }
        if (action.equals("camera") || action.equals("dbRecall")) {
            return ok().put("notificationId", String.valueOf(notificationId.incrementAndGet()))
                    .put("message", "Received " + fields.get("file"));
        }
        return ok();
    }

    /** The web pages the app opens: the parameters and cookies they got, and links back into the app. */
    private String page(String action, Map<String, String> fields, String cookies) {
        StringBuilder html = new StringBuilder("<html><body><h1>" + escape(action) + "</h1><ul>");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            html.append("<li>").append(escape(field.getKey())).append(" = ").append(escape(field.getValue())).append("</li>");
        }
        html.append("</ul><p>Cookies: ").append(escape(String.valueOf(cookies))).append("</p>");
        for (String intent : new String[]{"activityDashboard", "activityMain", "activityLogin", "activityReloadSettings"}) {
            html.append("<a href=\"intent:").append(intent).append("\">").append(intent).append("</a><br>");
        }
        return html.append("</body></html>").toString();
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("status", "success");
    }

    private static String read(String name) throws IOException {
        return Files.readString(new File(DATA, name).toPath());
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void parseForm(String text, Map<String, String> fields) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Puts the JSON part's top-level fields and "file" (the file part's name) into fields; returns the file's bytes. */
    private static byte[] multipart(byte[] body, String type, Map<String, String> fields) throws Exception {
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
        byte[] file = null;
        // ISO-8859-1 maps each byte to one char, so the parts can be cut as text and turned back into bytes.
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            byte[] content = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, split));
            if (name.find()) {
                fields.put("file", new File(name.group(1)).getName());
                file = content;
            } else {
                JSONObject json = new JSONObject(new String(content, StandardCharsets.UTF_8));
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    fields.put(key, String.valueOf(json.opt(key)));
                }
            }
        }
        return file;
    }
}
