/*
 * Stand-in for the tracking server, which can't be had here. It answers each API call the app
 * makes (POST /mongol/api.php, the call named by the field "commandname") and the logo GET, from
 * the small data file stubs/server/data.json: its users, their units, positions, details,
 * history, commands and messages. Answers are computed from the request: the logged in user, the
 * unit asked for, the time range. Errors go out as the API sends them: HTTP status = API code,
 * body "NNN Message (detail)" with the quotes. It serves TLS on 127.0.0.1:443 for both of the
 * app's host names with the certificate the build makes (target/server.jks).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TrackingServer {
    /** Longest history range get_report_data serves: 31 days. */
    static final long MAX_RANGE_MS = 31L * 24 * 3600 * 1000;

    private final String dataFile;
    private final HttpsServer http;
    private JSONObject data;
    /** sid to user name; null until session_login binds it. */
    private final Map<String, String> sessions = new HashMap<>();
    /** user name to when it last gave its password with a command. */
    private final Map<String, Long> lastCommandAuth = new HashMap<>();
    /** registration id to the last notify_set fields of it. */
    private final Map<String, Map<String, String>> subscriptions = new HashMap<>();
    /** Every API call received, in order: its form fields. */
    public final List<Map<String, String>> calls = Collections.synchronizedList(new ArrayList<>());

    static class ApiError extends Exception {
        final int code;

        ApiError(int code, String message, String detail) {
            super("\"" + code + " " + message + " (" + detail + ")\"");
            this.code = code;
        }
    }

    public TrackingServer(String dataFile, String keyStore, int port) throws Exception {
        this.dataFile = dataFile;
        reset();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
    }

    /** Reloads the data file and forgets sessions, subscriptions and calls. */
    public synchronized void reset() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        sessions.clear();
        lastCommandAuth.clear();
        subscriptions.clear();
        calls.clear();
    }

    public void stop() {
        http.stop(0);
    }

    /** The last call of the given name, or null. */
    public Map<String, String> lastCall(String name) {
        synchronized (calls) {
            for (int i = calls.size() - 1; i >= 0; i--) {
                if (name.equals(calls.get(i).get("commandname"))) return calls.get(i);
            }
        }
        return null;
    }

    public synchronized JSONObject data() {
        return data;
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body;
        int status = 200;
        String type = "application/json; charset=utf-8";
        try {
            if ("GET".equals(ex.getRequestMethod()) && ex.getRequestURI().getPath().startsWith("/logo/")) {
                body = Files.readAllBytes(Paths.get(dataFile).resolveSibling("logo.png"));
                type = "image/png";
            } else if ("POST".equals(ex.getRequestMethod()) && "/mongol/api.php".equals(ex.getRequestURI().getPath())) {
                Map<String, String> form = parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
                calls.add(form);
                synchronized (this) {
                    body = call(form).getBytes(StandardCharsets.UTF_8);
                }
            } else {
                status = 404;
                body = new byte[0];
            }
        } catch (ApiError e) {
            status = e.code;
            body = e.getMessage().getBytes(StandardCharsets.UTF_8);
            type = "text/plain; charset=utf-8";
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            type = "text/plain; charset=utf-8";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private String call(Map<String, String> f) throws Exception {
        String name = f.getOrDefault("commandname", "");
        switch (name) {
            case "session_create": {
                String sid = UUID.randomUUID().toString().replace("-", "");
                sessions.put(sid, null);
                return new JSONObject().put("sid", sid).toString();
            }
            case "session_login": {
                JSONObject user = checkPassword(f);
                String sid = f.get("sid");
                if (sid == null || !sessions.containsKey(sid)) {
                    throw new ApiError(627, "No matching session", "sid");
                }
                sessions.put(sid, user.getString("username"));
                return "OK";
            }
            default:
                break;
        }
        JSONObject user = authenticate(f);
        switch (name) {
            case "get_userinfo":
                return new JSONArray().put(userInfo(user)).toString();
            case "get_units":
                return units(user).toString();
            case "get_transmissions": {
                JSONArray out = new JSONArray();
                JSONArray units = units(user);
                for (int i = 0; i < units.length(); i++) {
                    JSONObject unit = findUnit(units.getJSONObject(i).getInt("unittype"), units.getJSONObject(i).getLong("unitnumber"));
                    JSONObject t = new JSONObject(unit.getJSONObject("position").toString());
                    out.put(t.put("unittype", unit.getInt("unittype")).put("unitnumber", unit.getLong("unitnumber")));
                }
                return out.toString();
            }
            case "get_unit_info": {
                JSONObject unit = ownUnit(user, f);
                JSONObject p = unit.getJSONObject("position");
                JSONObject d = new JSONObject().put("latitude", p.get("latitude")).put("longitude", p.get("longitude"))
                        .put("health", p.optInt("health", -1)).put("healthmsg", p.optString("healthmsg", ""));
                JSONArray out = new JSONArray().put(new JSONObject().put("data", d));
                JSONArray groups = unit.optJSONArray("details");
                for (int i = 0; groups != null && i < groups.length(); i++) out.put(groups.get(i));
                return out.toString();
            }
            case "get_report_data":
                return reportData(user, f).toString();
            case "get_commands": {
                JSONArray commands = ownUnit(user, f).optJSONArray("commands");
                return (commands == null ? new JSONArray() : commands).toString();
            }
            case "send_command2":
                return sendCommand(user, f).toString();
            case "set_unit":
                return setUnit(user, f);
            case "notify_set":
                subscriptions.put(required(f, "registrationid"), f);
                if (f.containsKey("oldid")) subscriptions.remove(f.get("oldid"));
                return "OK";
            case "notify_unset":
                subscriptions.remove(required(f, "registrationid"));
                return "OK";
            case "notify_log":
                return "OK";
            case "notify_pull":
                return notifyPull(user, f).toString();
            default:
                throw new ApiError(602, "Unknown command", name);
        }
    }

    private static String required(Map<String, String> f, String key) throws ApiError {
        String v = f.get(key);
        if (v == null || v.isEmpty()) throw new ApiError(634, "Missing parameter", key);
        return v;
    }

    private JSONObject findUser(String name) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("username").equals(name)) return users.getJSONObject(i);
        }
        return null;
    }

    private JSONObject checkPassword(Map<String, String> f) throws Exception {
        JSONObject user = findUser(f.getOrDefault("user", ""));
        if (user == null || !user.getString("password").equals(f.get("pass"))) {
            throw new ApiError(601, "User unauthorized", "wrong username or password");
        }
        if (user.optBoolean("expired", false)) {
            throw new ApiError(630, "Account expired", "the account of " + user.getString("username") + " has expired");
        }
        return user;
    }

    /** The user of the call: by its session if it has one, else by user and pass. */
    private JSONObject authenticate(Map<String, String> f) throws Exception {
        String sid = f.get("sid");
        if (sid != null && !sid.isEmpty() && !f.containsKey("pass")) {
            String name = sessions.get(sid);
            if (name == null) throw new ApiError(627, "No matching session", "sid");
            return findUser(name);
        }
        return checkPassword(f);
    }

    private static JSONObject userInfo(JSONObject user) throws JSONException {
        JSONObject info = new JSONObject(user.getJSONObject("info").toString());
        return info.put("logourl", "https://mobile.tracking.example/logo/" + user.getString("username") + ".png");
    }

    private JSONObject findUnit(int type, long number) throws JSONException {
        JSONArray units = data.getJSONArray("units");
        for (int i = 0; i < units.length(); i++) {
            JSONObject u = units.getJSONObject(i);
            if (u.getInt("unittype") == type && u.getLong("unitnumber") == number) return u;
        }
        return null;
    }

    /** The user's units as get_units lists them, under the names the user gave them. */
    private JSONArray units(JSONObject user) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray own = user.getJSONArray("units");
        for (int i = 0; i < own.length(); i++) {
            JSONObject ref = own.getJSONObject(i);
            JSONObject unit = findUnit(ref.getInt("unittype"), ref.getLong("unitnumber"));
            out.put(new JSONObject().put("unittype", unit.getInt("unittype")).put("unitnumber", unit.getLong("unitnumber"))
                    .put("name", ref.optString("name", unit.getString("name"))).put("icon", unit.optInt("icon", 0)));
        }
        return out;
    }

    private JSONObject ownUnit(JSONObject user, Map<String, String> f) throws Exception {
        int type;
        long number;
        try {
            type = Integer.parseInt(required(f, "unittype"));
        } catch (NumberFormatException e) {
            throw new ApiError(606, "Bad unit type", f.get("unittype"));
        }
        try {
            number = Long.parseLong(required(f, "unitnumber"));
        } catch (NumberFormatException e) {
            throw new ApiError(605, "Bad unit number", f.get("unitnumber"));
        }
        JSONObject unit = findUnit(type, number);
        if (unit == null) throw new ApiError(607, "Unit not found", type + "/" + number);
        JSONArray own = user.getJSONArray("units");
        for (int i = 0; i < own.length(); i++) {
            if (own.getJSONObject(i).getInt("unittype") == type && own.getJSONObject(i).getLong("unitnumber") == number) return unit;
        }
        throw new ApiError(608, "Unit unauthorized", type + "/" + number);
    }

    private static long parseTime(String value, int code, String message) throws ApiError {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        fmt.setLenient(false);
        try {
            if (value == null || value.length() != 14) throw new ParseException(value, 0);
            return fmt.parse(value).getTime();
        } catch (ParseException e) {
            throw new ApiError(code, message, String.valueOf(value));
        }
    }

    private JSONArray reportData(JSONObject user, Map<String, String> f) throws Exception {
        JSONObject unit = ownUnit(user, f);
        long start = parseTime(f.get("start"), 609, "Bad start date");
        long end = parseTime(f.get("end"), 610, "Bad end date");
        if (end <= start) throw new ApiError(611, "Bad time range", f.get("start") + "-" + f.get("end"));
        if (end - start > MAX_RANGE_MS) throw new ApiError(612, "Time range exceeded", "at most 31 days");
        JSONArray out = new JSONArray();
        JSONArray history = unit.optJSONArray("history");
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The data file dates its rows in minutes before now, so the history is always recent.
        long now = System.currentTimeMillis() / 60000 * 60000;
        for (int i = 0; history != null && i < history.length(); i++) {
            JSONObject row = new JSONObject(history.getJSONObject(i).toString());
            long t = now - row.getLong("minutesago") * 60000;
            row.remove("minutesago");
            if (t >= start && t <= end) out.put(row.put("datetime_actual", fmt.format(new java.util.Date(t))));
        }
        if (out.length() == 0) throw new ApiError(603, "No matching data", "no history in this range");
        return out;
    }

    private JSONObject sendCommand(JSONObject user, Map<String, String> f) throws Exception {
        JSONObject unit = ownUnit(user, f);
        String id = required(f, "co");
        JSONArray commands = unit.optJSONArray("commands");
        for (int i = 0; commands != null && i < commands.length(); i++) {
            JSONObject command = commands.getJSONObject(i);
            if (!command.getString("id").equals(id)) continue;
            // A command that needs the password takes it, or one given with a command in the
            // last 3 minutes.
            if ("1".equals(command.optString("auth", "1"))) {
                String name = user.getString("username");
                if (f.containsKey("pass")) {
                    checkPassword(f);
                    lastCommandAuth.put(name, System.currentTimeMillis());
                } else if (System.currentTimeMillis() - lastCommandAuth.getOrDefault(name, 0L) > 3 * 60000) {
                    throw new ApiError(623, "Outgoing command unauthorized", "password needed");
                }
            }
            JSONArray params = command.optJSONArray("params");
            for (int j = 0; params != null && j < params.length(); j++) {
                JSONObject p = params.getJSONObject(j);
                String value = required(f, p.getString("id"));
                try {
                    if ("int".equals(p.getString("type"))) Long.parseLong(value);
                    if ("float".equals(p.getString("type"))) Double.parseDouble(value);
                } catch (NumberFormatException e) {
                    throw new ApiError(635, "Bad parameter", p.getString("id"));
                }
                if ("select".equals(p.getString("type")) && !hasOption(p.getJSONArray("options"), value)) {
                    throw new ApiError(635, "Bad parameter", p.getString("id"));
                }
            }
            JSONArray sent = data.has("sent") ? data.getJSONArray("sent") : new JSONArray();
            data.put("sent", sent.put(new JSONObject(f)));
            return new JSONObject().put("timeout", command.optInt("timeout", 30)).put("lastresponse", String.valueOf(sent.length()));
        }
        throw new ApiError(624, "Outgoing command unknown", id);
    }

    private static boolean hasOption(JSONArray options, String key) throws JSONException {
        for (int i = 0; i < options.length(); i++) {
            if (options.getJSONObject(i).has(key)) return true;
        }
        return false;
    }

    private String setUnit(JSONObject user, Map<String, String> f) throws Exception {
        String code = required(f, "unitcode").replace("-", "");
        JSONArray units = data.getJSONArray("units");
        for (int i = 0; i < units.length(); i++) {
            JSONObject unit = units.getJSONObject(i);
            if (code.equalsIgnoreCase(unit.optString("code", "").replace("-", ""))) {
                JSONArray own = user.getJSONArray("units");
                for (int j = 0; j < own.length(); j++) {
                    if (own.getJSONObject(j).getInt("unittype") == unit.getInt("unittype")
                            && own.getJSONObject(j).getLong("unitnumber") == unit.getLong("unitnumber")) {
                        throw new ApiError(633, "Record already exists", code);
                    }
                }
                String name = f.getOrDefault("name", "");
                own.put(new JSONObject().put("unittype", unit.getInt("unittype")).put("unitnumber", unit.getLong("unitnumber"))
                        .put("name", name.isEmpty() ? unit.getString("name") : name));
                return "OK";
            }
        }
        throw new ApiError(604, "Record not found", "no unit has the code " + code);
    }

    /**
     * The messages after "from" of the units the registration subscribed to (all of the user's
     * units when it named none), for the reasons it subscribed to (all when it named none).
     */
    private JSONObject notifyPull(JSONObject user, Map<String, String> f) throws Exception {
        Map<String, String> sub = subscriptions.get(required(f, "registrationid"));
        if (sub == null) throw new ApiError(626, "No registration id", f.get("registrationid"));
        long from = Long.parseLong(f.getOrDefault("from", "0"));
        List<String> units = split(sub.get("units"));
        List<String> reasons = split(sub.get("reasons"));
        JSONArray own = units(user);
        JSONArray out = new JSONArray();
        JSONArray messages = data.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            String unit = m.getInt("unittype") + "_" + m.getLong("unitnumber");
            boolean owned = false;
            for (int j = 0; j < own.length(); j++) {
                owned |= unit.equals(own.getJSONObject(j).getInt("unittype") + "_" + own.getJSONObject(j).getLong("unitnumber"));
            }
            if (m.getLong("id") <= from || !owned) continue;
            if (!units.isEmpty() && !units.contains(unit)) continue;
            if (!reasons.isEmpty() && !reasons.contains(m.getInt("unittype") + "_" + m.getInt("reasoncode"))) continue;
            out.put(m);
        }
        return new JSONObject().put("data", out).put("interval", data.optInt("interval", 300));
    }

    private static List<String> split(String list) {
        List<String> out = new ArrayList<>();
        if (list != null) {
            for (String s : list.split(",")) if (!s.isEmpty()) out.add(s);
        }
        return out;
    }
}
