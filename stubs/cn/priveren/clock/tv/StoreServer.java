/*
 * Stand-in for the store computer's server, another program: the JDK's HttpServer on a loopback
 * port serving what StoreClient reads. /api/auth names the product and store (and, with the
 * session cookie, the user and its perms), /api/login sets a tavern= cookie, /api/logout ends the
 * session, /api/state lists the events or gives one with its screen key, and /api/tv gives an
 * event's board data. Each event's clock is the app's own Tournament, whose view is that data.
 * Run from main, it reads one line at a time from standard input (see the README). Settings
 * (system properties): store.port (18080), store.name, store.viewer and store.staff
 * ("account:password"; the viewer has no perms, the staff account has). Compiled with the tests
 * only.
 */
package cn.priveren.clock.tv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StoreServer {
    /** One event: its clock, its screen key, its logo and whether it is archived. */
    static final class Event {
        final int id; final String name; final Tournament clock;
        final String key = Wire.random().substring(0, 40);
        volatile String logo; volatile boolean archived;

        Event(int id, String name) throws JSONException {
            this.id = id; this.name = name;
            clock = new Tournament(null, System::currentTimeMillis, json -> { }, (kind, text, sound, tts) -> { });
        }

        /** active, planned, finished or cancelled, from the clock's phase. */
        String status() throws JSONException {
            String phase = clock.view().getString("phase");
            return phase.equals("WAITING") ? "planned" : phase.equals("FINISHED") ? "finished" : "active";
        }
    }

    final Map<Integer, Event> events = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final String store, viewer, staff;
    private final int port;
    private HttpServer server;
    private int next = 1;

    StoreServer(int port, String store, String viewer, String staff) {
        this.port = port; this.store = store; this.viewer = viewer; this.staff = staff;
    }

    int port() { return server.getAddress().getPort(); }

    /** Serves on loopback; after stop, the same port is taken again. */
    synchronized void resume() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), server == null ? port : port()), 8);
        server.createContext("/api/", this::handle);
        server.start();
    }

    synchronized void stop() { server.stop(0); }

    synchronized Event add(String name) throws Exception {
        Event event = new Event(next++, name);
        event.clock.command(new JSONObject().put("request", UUID.randomUUID().toString()).put("instance", event.clock.view().getString("instance"))
                .put("rev", event.clock.view().getLong("rev")).put("op", "settings").put("title", name).put("store", store).put("room", "")
                .put("auto", true));
        events.put(event.id, event);
        return event;
    }

    /** Sends an operation to an event's clock, on its current instance and rev. */
    JSONObject operate(int id, JSONObject body) throws Exception {
        Tournament clock = events.get(id).clock;
        JSONObject view = clock.view();
        return clock.command(body.put("request", UUID.randomUUID().toString()).put("instance", view.getString("instance"))
                .put("rev", view.getLong("rev")), "store");
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200; JSONObject reply;
        try {
            String path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getRawQuery();
            Map<String, String> params = new ConcurrentHashMap<>();
            if (query != null) for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                params.put(parts[0], parts.length > 1 ? parts[1] : "");
            }
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            String user = cookie == null ? null : sessions.get(cookie.trim());
            switch (path) {
                case "/api/auth":
                    reply = new JSONObject().put("product", "TavernStore").put("store", store).put("setup", false);
                    if (user != null) reply.put("user", new JSONObject().put("username", user.split(":")[0])
                            .put("perms", user.equals(staff) ? new JSONArray().put("events").put("users") : new JSONArray()));
                    break;
                case "/api/login": {
                    JSONObject body = new JSONObject(read(exchange.getRequestBody()));
                    String account = body.optString("username") + ":" + body.optString("password");
                    if (!account.equals(viewer) && !account.equals(staff)) { status = 401; reply = new JSONObject().put("error", "账号或密码错误"); break; }
                    String token = "tavern=" + Wire.random();
                    sessions.put(token, account);
                    exchange.getResponseHeaders().add("Set-Cookie", token + "; Path=/; HttpOnly");
                    reply = new JSONObject().put("ok", true);
                    break;
                }
                case "/api/logout":
                    if (cookie != null) sessions.remove(cookie.trim());
                    reply = new JSONObject().put("ok", true);
                    break;
                case "/api/state":
                    if (user == null) { status = 401; reply = new JSONObject().put("error", "请先登录"); break; }
                    reply = state(params.get("id"));
                    break;
                case "/api/tv": {
                    Event event = params.containsKey("id") && params.get("id").matches("[0-9]{1,9}") ? events.get(Integer.parseInt(params.get("id"))) : null;
                    if (event == null || event.archived || !event.key.equals(params.get("key"))) {
                        status = 404; reply = new JSONObject().put("error", "大屏链接已失效"); break;
                    }
                    reply = event.clock.view().put("logo", event.logo == null ? JSONObject.NULL : event.logo);
                    break;
                }
                default: status = 404; reply = new JSONObject().put("error", "无此接口");
            }
        } catch (Exception broken) {
            status = 400;
            try { reply = new JSONObject().put("error", "请求无效"); } catch (JSONException impossible) { throw new IOException(impossible); }
        }
        byte[] data = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(data); }
    }

    /** The unarchived events, or one of them with its screen key; an archived id gives another event. */
    private JSONObject state(String id) throws JSONException {
        JSONArray list = new JSONArray();
        Event chosen = null;
        for (Event event : events.values()) {
            if (event.archived) continue;
            list.put(new JSONObject().put("id", event.id).put("event_name", event.name).put("status", event.status()));
            if (chosen == null || String.valueOf(event.id).equals(id)) chosen = event;
        }
        if (id == null) return new JSONObject().put("events", list);
        JSONObject event = chosen == null ? new JSONObject().put("id", 0).put("screen_key", "")
                : new JSONObject().put("id", chosen.id).put("event_name", chosen.name).put("status", chosen.status()).put("screen_key", chosen.key);
        return new JSONObject().put("events", list).put("event", event);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** A logo file as a data URL. */
    static String dataUrl(Path file) throws IOException {
        String name = file.getFileName().toString().toLowerCase();
        String type = name.endsWith(".png") ? "png" : name.endsWith(".gif") ? "gif" : "jpeg";
        return "data:image/" + type + ";base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(file));
    }

    public static void main(String[] args) throws Exception {
        StoreServer store = new StoreServer(Integer.getInteger("store.port", 18080), System.getProperty("store.name", "德州酒馆"),
                System.getProperty("store.viewer", "screen:screen123"), System.getProperty("store.staff", "boss:boss1234"));
        store.resume();
        System.out.println("store serving on 127.0.0.1:" + store.port());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+", 3);
            try {
                switch (words[0]) {
                    case "add": System.out.println("event " + store.add(line.trim().substring(4).trim()).id); break;
                    case "op": {
                        JSONObject view = store.operate(Integer.parseInt(words[1]), PhoneApp.body(words[2]));
                        System.out.println("ok phase=" + view.getString("phase") + " pos=" + view.getInt("pos") + " remaining=" + view.getLong("remaining"));
                        break;
                    }
                    case "logo": store.events.get(Integer.parseInt(words[1])).logo = dataUrl(Path.of(words[2])); System.out.println("ok"); break;
                    case "archive": store.events.get(Integer.parseInt(words[1])).archived = true; System.out.println("ok"); break;
                    case "list": System.out.println(store.state(null).getJSONArray("events")); break;
                    case "stop": store.stop(); System.out.println("stopped"); break;
                    case "resume": store.resume(); System.out.println("serving"); break;
                    case "quit": store.stop(); return;
                    case "": break;
                    default: System.out.println("unknown command " + words[0]);
                }
            } catch (Exception failed) { System.out.println("error " + failed); }
        }
        store.stop();
    }
}
