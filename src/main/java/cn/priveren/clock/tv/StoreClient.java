/*
 * Talks JSON over plain HTTP to a store server on the local network. The constructor validates and
 * normalizes the address, login obtains a session cookie for an account with no permissions, and
 * list, screenKey and screen fetch events and the display data for one. Every call goes through
 * read, which attaches the cookie when required, refuses redirects and caps response size. list
 * and screenKey need a prior successful login; screen needs only an event id and its key.
 */
package cn.priveren.clock.tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StoreClient {
    /**
     * Carries the HTTP status, or a status chosen by the caller, with a message meant for the
     * user.
     */
    static final class ApiError extends IOException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    final String host;
    private String cookie;

    StoreClient(String input) {
        String value = input.trim().replaceFirst("(?i)^http://", "").replaceFirst("/+$", "");
        String[] pieces = value.split(":", -1);
        if (pieces.length > 2) throw badHost();
        String[] octets = pieces[0].split("\\.", -1);
        if (octets.length != 4) throw badHost();
        int[] octet = new int[4];
        for (int i = 0; i < 4; i++) {
            if (!octets[i].matches("[0-9]{1,3}")) throw badHost();
            octet[i] = Integer.parseInt(octets[i]);
            if (octet[i] > 255) throw badHost();
        }
        // Allows only 10/8, 192.168/16, 100.64/10, 169.254/16 and 172.16/12 addresses.
        if (!(octet[0] == 10 || (octet[0] == 192 && octet[1] == 168) ||
                (octet[0] == 100 && octet[1] >= 64 && octet[1] <= 127) ||
                (octet[0] == 169 && octet[1] == 254) ||
                (octet[0] == 172 && octet[1] >= 16 && octet[1] <= 31))) {
            throw badHost();
        }
        int port = 17689;
        if (pieces.length == 2) {
            if (!pieces[1].matches("[0-9]{1,5}")) throw badHost();
            port = Integer.parseInt(pieces[1]);
            if (port < 1 || port > 65535) throw badHost();
        }
        host = octet[0] + "." + octet[1] + "." + octet[2] + "." + octet[3] + ":" + port;
    }

    private static IllegalArgumentException badHost() {
        return new IllegalArgumentException("请输入门店电脑的局域网 IPv4 地址，例如 192.168.1.20");
    }

    void login(String username, String password) throws Exception {
        // The unauthenticated /auth probe rejects a server still in setup, or one that shows
        // neither the expected product name nor a store field.
        JSONObject session = read("/auth", null, false);
        if (session.optBoolean("setup")) throw new ApiError(400, "请先在电脑上完成门店初始化");
        if (!"TavernStore".equals(session.optString("product")) && !session.has("store")) {
            throw new ApiError(400, "请核对门店电脑地址和服务端口");
        }
        read("/login", new JSONObject().put("username", username).put("password", password), false);
        if (cookie == null) throw new ApiError(401, "未取得登录凭据，请重新登录");
        JSONObject after = read("/auth", null, true);
        // Only accounts with an empty perms list are kept; any other account is logged out and its
        // cookie cleared in finally even if logout fails.
        if (after.getJSONObject("user").getJSONArray("perms").length() != 0) {
            try {
                read("/logout", new JSONObject(), true);
            } finally {
                cookie = null;
            }
            throw new ApiError(403, "请使用电脑端创建的「现场观众」账号");
        }
    }

    JSONArray list() throws Exception {
        JSONObject state = read("/state", null, true);
        return state.getJSONArray("events");
    }

    String screenKey(int eventId) throws Exception {
        JSONObject state = read("/state?id=" + eventId, null, true);
        JSONObject event = state.getJSONObject("event");
        // A returned event with a different id means the requested one is no longer current.
        if (event.getInt("id") != eventId) throw new ApiError(404, "赛事已归档，请重新选择");
        return event.getString("screen_key");
    }

    JSONObject screen(int eventId, String key) throws Exception {
        // Rejected locally before any request unless the id is positive and the key is 40
        // lowercase hex.
        if (eventId <= 0 || !key.matches("[a-f0-9]{40}")) {
            throw new ApiError(404, "请重新选择赛事");
        }
        return read("/tv?id=" + eventId + "&key=" + key, null, false);
    }

    private JSONObject read(String endpoint, JSONObject request, boolean needsAuth)
            throws IOException, JSONException {
        if (needsAuth && cookie == null) throw new ApiError(401, "请重新登录以选择赛事");
        URL url = new URL("http://" + host + "/api" + endpoint);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        // Redirects are not followed, and any 3xx response fails below, so the request and cookie
        // never reach another host.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(3500);
        connection.setReadTimeout(4500);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", "TavernTV/1.0 (Android TV)");
        connection.setRequestProperty("Accept", "application/json");
        if (needsAuth) connection.setRequestProperty("Cookie", cookie);
        try {
            if (request != null) {
                byte[] payload = request.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                // Fixed-length streaming sends the body with an exact Content-Length.
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload);
                }
            }
            int status = connection.getResponseCode();
            if (status >= 300 && status < 400) {
                throw new ApiError(status, "连接被重定向，请核对门店地址");
            }
            String setCookie = connection.getHeaderField("Set-Cookie");
            // The cookie is taken only from a /login response and only when it starts with
            // tavern=, keeping the name=value part before the first semicolon.
            if (endpoint.equals("/login") && setCookie != null && setCookie.startsWith("tavern=")) {
                cookie = setCookie.split(";", 2)[0];
            }
            // Error statuses read the error stream so the server's JSON error text can be shown; a
            // missing stream fails with the status.
            InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (input == null) throw new ApiError(status, "门店服务暂时不可用");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Reading stops with an IOException once the body would pass 3,000,000 bytes.
                    if (output.size() + count > 3_000_000) throw new IOException("Response too large");
                    output.write(buffer, 0, count);
                }
            } finally {
                input.close();
            }
            JSONObject result = new JSONObject(output.toString("UTF-8"));
            // Any status other than 200, including other 2xx codes, fails with the server's error
            // field or a default message; a non-JSON body fails earlier at parsing.
            if (status != 200) throw new ApiError(status, result.optString("error", "请检查门店服务"));
            return result;
        } finally {
            connection.disconnect();
        }
    }
}
