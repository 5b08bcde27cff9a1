/*
 * Runs a TLS control server on the local network that phones connect to as admin, dealer or
 * display, and that relays their commands to the shared Tournament and ScreenGroup. The
 * constructor binds the socket, and one accept thread hands each connection to a pool of six
 * workers. Each worker runs serve: handshake and nonce, then authorize, then a request loop
 * through respond. Nearly all shared state (approved devices, live sessions, the single open
 * invite and its pending Request, password lockout, the last mirrored frame) is guarded by this
 * object's monitor. Waiting clients are woken by notifyAll in hideInvite.
 */
package cn.priveren.clock.tv;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509KeyManager;

import org.json.JSONException;
import org.json.JSONObject;

final class RemoteServer implements Closeable {
    /**
     * Callbacks for loading and persisting the approved device per role, plus a change
     * notification; only save and changed must be implemented.
     */
    interface Session {
        default String load(String role) { return ""; }
        void save(String role, String device);
        default InetSocketAddress endpoint(String host, String pin) {
            return new InetSocketAddress(host, 17689);
        }
        default String rediscover(String pin, String ip) { return ""; }
        void changed();
    }
    /**
     * The TV's TLS identity: a key manager that serves one fixed certificate under alias "tv", for
     * RSA key types only, and never presents a client certificate.
     */
    static final class Identity {
        final PrivateKey key; final X509Certificate certificate; final String pin; final SSLContext tls;
        Identity(PrivateKey key, X509Certificate certificate) throws Exception {
            this.key = key; this.certificate = certificate; this.pin = Wire.pin(certificate);
            X509KeyManager manager = new X509KeyManager() {
                @Override public String[] getServerAliases(String type, Principal[] issuers) { return "RSA".equals(type) ? new String[]{"tv"} : null; }
                @Override public String chooseServerAlias(String type, Principal[] issuers, Socket socket) { return "RSA".equals(type) ? "tv" : null; }
                @Override public String[] getClientAliases(String type, Principal[] issuers) { return null; }
                @Override public String chooseClientAlias(String[] type, Principal[] issuers, Socket socket) { return null; }
                @Override public X509Certificate[] getCertificateChain(String alias) { return new X509Certificate[]{certificate}; }
                @Override public PrivateKey getPrivateKey(String alias) { return Identity.this.key; }
            };
            // The null trust managers argument leaves peer-certificate checking to the platform
            // default.
            tls = SSLContext.getInstance("TLS"); tls.init(new KeyManager[]{manager}, null, new SecureRandom());
        }
    }
    /**
     * One invite-based join awaiting a decision on the TV; granted is set only by decide and read
     * by the waiting authorize call.
     */
    static final class Request {
        final String role, device, number, model; private boolean granted;
        Request(String role, String device, String number, String model) { this.role = role; this.device = device; this.number = number; this.model = model; }
    }
    /**
     * Six fixed threads with a hand-off queue, so a seventh simultaneous connection is rejected in
     * accept and closed instead of queued.
     */
    private final ThreadPoolExecutor pool = new ThreadPoolExecutor(6, 6, 15, TimeUnit.SECONDS, new SynchronousQueue<>());
    private final Set<Socket> sockets = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Role to approved device id, where an empty string means none; the constructor fills all
     * three roles, so get never returns null for them.
     */
    private final Map<String, String> approved = new HashMap<>();
    /**
     * Role to the one socket currently allowed to issue commands; a newer login or a replace makes
     * respond return 401 to the older socket.
     */
    private final Map<String, Socket> sessions = new HashMap<>();
    private final Tournament tournament; private final Identity identity; private final Session session;
    private final SSLServerSocket server; private final ScreenGroup group;
    private JSONObject latest; private long lastFrame;
    private String invite = "", purpose = ""; private long expiry; private Request pending;
    private volatile String verifier = ""; private int failures; private long blockedUntil; private boolean checking; private volatile boolean closed;

    RemoteServer(Tournament tournament, Identity identity, String adminDevice, String dealerDevice, Session session, int port) throws IOException {
        this.tournament = tournament; this.identity = identity; this.session = session;
        approved.put("admin", adminDevice); approved.put("dealer", dealerDevice);
        String display = session.load("display");
        // A saved display id that isn't 64 lowercase hex, a dot and 48 lowercase hex is ignored.
        if (!display.matches("[0-9a-f]{64}[.][0-9a-f]{48}")) display = "";
        approved.put("display", display);
        // Display and dealer are mutually exclusive, so a restored display clears the dealer.
        if (!display.isEmpty()) approved.put("dealer", "");
        group = new ScreenGroup(this, identity, tournament, session);
        server = (SSLServerSocket) identity.tls.getServerSocketFactory().createServerSocket();
        server.setReuseAddress(true);
        // Backlog of 8; on bind failure the unbound socket is closed before the error is rethrown.
        try { server.bind(new InetSocketAddress(port), 8); } catch (IOException error) { Wire.close(server); throw error; }
        synchronized (this) { group.restore(); }
        // Started last, so accept never runs before every field is set.
        new Thread(this::accept, "tavern-control").start();
    }
    /**
     * A mirrored frame counts as live for 3.2 seconds after it arrives.
     */
    synchronized boolean live() { return latest != null && System.nanoTime() - lastFrame < 3_200_000_000L; }
    synchronized JSONObject mirrored() { return live() ? latest : null; }
    synchronized String source() { return approved.get("display"); }
    synchronized boolean dealerOnline() { return sessions.containsKey("dealer"); }
    /**
     * Following a display is only possible with no screen group, no display already bound and a
     * tournament whose view has no nonzero "end"; any error reads as false.
     */
    synchronized boolean canFollow() {
        try { return !group.hasScreens() && !connected("display") && tournament.view().optLong("end") == 0; }
        catch (Exception error) { return false; }
    }
    int port() { return server.getLocalPort(); }
    String pin() { return identity.pin; }
    synchronized String newInvite(String host, boolean follow) {
        // Throws while a display is bound, or when following isn't possible.
        if (connected("display") || follow && !canFollow()) throw new IllegalStateException("请先暂停本机计时并退出其他同步组");
        // Any earlier invite and its pending request are dropped before a new one is made.
        hideInvite(); invite = Wire.random(); purpose = follow ? "display" : "dealer";
        expiry = System.nanoTime() + 90_000_000_000L;
        // Invites stay valid for 90 seconds, and the returned text joins the prefix, host, pin,
        // purpose and invite with "|".
        return "TAVERN3|" + host + "|" + pin() + "|" + purpose + "|" + invite;
    }
    synchronized int validSeconds() {
        // Rounds the remaining nanoseconds up to whole seconds: 1.5 s left gives (1.5e9 +
        // 999999999) / 1e9 = 2, while an elapsed expiry gives 0.
        return invite.isEmpty() ? 0 : (int) Math.max(0, (expiry - System.nanoTime() + 999_999_999) / 1_000_000_000L);
    }
    synchronized Request pending() { return validSeconds() > 0 ? pending : null; }
    /**
     * Waking every waiter lets authorize calls blocked in wait(800) notice at once that their
     * request is gone.
     */
    synchronized void hideInvite() { invite = ""; pending = null; expiry = 0; notifyAll(); }
    synchronized boolean connected(String role) { return !approved.get(role).isEmpty(); }
    synchronized boolean connected() { return connected("admin") || connected("dealer"); }
    /**
     * Callers must hold the monitor. A dealer change clears the screen group, a display change
     * drops the mirrored frame, and removing the session makes the role's current socket get 401
     * on its next request.
     */
    private void replace(String role, String device) {
        if ("dealer".equals(role) && !approved.get(role).equals(device)) group.removeAll();
        if ("display".equals(role)) { latest = null; lastFrame = 0; }
        approved.put(role, device); sessions.remove(role); session.save(role, device);
        if (!"admin".equals(role)) group.changed();
    }
    synchronized void forget(String role) { hideInvite(); replace(role, ""); }
    synchronized boolean decide(Request request, boolean accepted) {
        // Only the request still pending, matching the invite's purpose and not expired can be
        // decided; anything else changes nothing.
        if (closed || request == null || request != pending || !request.role.equals(purpose) || validSeconds() == 0) return false;
        if (accepted) {
            if ("display".equals(request.role)) {
                if (!canFollow()) { hideInvite(); return false; }
                // Accepting a display unbinds the dealer first, keeping the two roles exclusive.
                replace("dealer", "");
            } else if (!"dealer".equals(request.role) || connected("display")) { hideInvite(); return false; }
            replace(request.role, request.device); request.granted = true;
        }
        hideInvite(); return true;
    }
    private void accept() {
        while (!closed) try {
            SSLSocket socket = (SSLSocket) server.accept();
            // Only local-network or loopback peers are served; others are closed right away.
            if (!Wire.local(socket.getInetAddress()) && !socket.getInetAddress().isLoopbackAddress()) { Wire.close(socket); continue; }
            sockets.add(socket); try { pool.execute(() -> serve(socket)); }
            catch (RejectedExecutionException full) { sockets.remove(socket); Wire.close(socket); }
        } catch (IOException error) { if (!closed) close(); return; }
    }
    synchronized void configure(String verifier, boolean reset) {
        this.verifier = verifier;
        // Reset also unbinds the admin and clears the lockout counters.
        if (reset) { forget("admin"); failures = 0; blockedUntil = 0; }
    }
    /**
     * Returns true only after a successful check that also bound the device as admin; every false
     * path has already sent the client an error.
     */
    private boolean password(SSLSocket socket, String nonce, String device) throws Exception {
        String current; int status = 0;
        synchronized (this) {
            current = verifier;
            // only one password check at a time, and none while locked out
            if (current.isEmpty()) status = 428;
            else if (checking || System.nanoTime() < blockedUntil) status = 429;
            else checking = true;
        }
        if (status != 0) { Wire.write(socket, Wire.error(status, status == 428 ? "请先在电视菜单设置管理员密码" : "请稍后再试，连续输错需等待 60 秒")); return false; }
        boolean passed = false;
        // The verifier is snapshotted under the lock, so the check runs unlocked and a verifier
        // changed meanwhile is detected afterwards.
        try { passed = PassLogin.check(socket, current, pin(), nonce, device); } catch (Exception expected) { passed = false; }
        synchronized (this) {
            checking = false;
            // The fifth failure starts a 60 second block and restarts the count, so after the
            // block five more attempts are allowed.
            if (!passed) { if (++failures >= 5) { blockedUntil = System.nanoTime() + 60_000_000_000L; failures = 0; } }
            else if (!closed && verifier.equals(current)) { replace("admin", device); failures = 0; return true; }
        }
        Wire.write(socket, Wire.error(403, "管理员密码错误或已变更，请重试"));
        return false;
    }
    /**
     * Validates the hello, then either matches an already approved device or opens an invite
     * request and holds the client until the TV decides. On success the socket becomes the role's
     * session. Every false path has already written an error.
     */
    private boolean authorize(SSLSocket socket, String nonce, JSONObject hello) throws Exception {
        String role = hello.getString("role"), device = hello.getString("device");
        String invitedDevice = hello.getString("invite"), model = null;
        boolean admin = "admin".equals(role), password = hello.optBoolean("password");
        if (admin) {
            if (!"TAVERN-ADMIN-PASSWORD-2".equals(hello.optString("adminProtocol"))) {
                Wire.write(socket, Wire.error(426, "旧版管理员端已停用，请升级至 2.6.0 或更高版本")); return false;
            }
            if (!invitedDevice.isEmpty()) { Wire.write(socket, Wire.error(403, "管理员仅支持密码绑定")); return false; }
            // Rejects admins while no password verifier is set.
            if (verifier.isEmpty()) { Wire.write(socket, Wire.error(428, "请先在电视菜单设置管理员密码")); return false; }
        }
        boolean display = "display".equals(role);
        if (!display) {
            model = hello.getString("model");
            // Model names are 1 to 36 letters, digits, spaces, dots, underscores or hyphens; an
            // invite, if given, must be 48 lowercase hex; the proof must sign pin, nonce and every
            // claimed field.
            if (!role.matches("admin|dealer") || !model.matches("[\\p{L}\\p{N} ._\\-]{1,36}") ||
                (!invitedDevice.isEmpty() && !invitedDevice.matches("[0-9a-f]{48}")) ||
                !Wire.verify(device, hello.getString("proof"), Wire.statement(pin(), nonce, role, device, invitedDevice, model, password))) {
                Wire.write(socket, Wire.error(403, "设备身份验证失败")); return false;
            }
        } else {
            if (password || !invitedDevice.isEmpty() && !invitedDevice.matches("[a-f0-9]{48}") || !ScreenGroup.verify(hello, nonce, pin())) {
                Wire.write(socket, Wire.error(403, "主屏验证失败")); return false;
            }
            // Display clients don't send a model, so their label comes from the device id.
            model = "主屏 " + ScreenGroup.shortId(device);
        }
        // Password login is admin-only and excludes invites; a successful password call has
        // already approved the device, so the no-invite check below passes.
        if (password && (!role.equals("admin") || !invitedDevice.isEmpty() || !password(socket, nonce, device))) return false;
        Request request = null; int failure = 0;
        synchronized (this) {
            if (closed) return false;
            // Without an invite the device must already be the approved one for its role.
            if (invitedDevice.isEmpty()) failure = !approved.get(role).equals(device) ? 401 : 0;
            else if (!role.equals(purpose) || !invite.equals(invitedDevice) || validSeconds() == 0 ||
                connected("display") || (display && !canFollow())) failure = 410;
            else if (pending != null) failure = 409;
            else { request = new Request(role, device, Wire.check(pin(), role, invite, device), model); pending = request; }
        }
        if (failure > 0) {
            Wire.write(socket, Wire.error(failure, failure == 401 ? admin
                ? "请重新选择电视并输入管理员密码" : "此手机未获授权或已被撤销，请重新扫码" : failure == 409
                ? "有其他申请待处理，请在电视上拒绝并刷新" : "二维码已失效或角色不匹配，请重新扫码"));
            return false;
        }
        // keep the client waiting until the request is decided on the TV or expires
        if (request != null) try {
            while (true) {
                synchronized (this) { if (closed || pending() != request) break; }
                Wire.write(socket, new JSONObject().put("waiting", true));
                // Each round the client must answer with type "wait"; any other reply ends the
                // attempt, and the 12 second read timeout ends it if the client goes silent.
                if (!"wait".equals(Wire.read(socket).optString("type"))) return false;
                synchronized (this) { if (pending() == request) wait(800); }
            }
        } finally { synchronized (this) { if (pending == request) hideInvite(); } }
        boolean granted; synchronized (this) {
            // Rechecks approval after waiting, since decide or forget may have changed it.
            granted = !closed && (request == null || request.granted) && device.equals(approved.get(role));
            // Replaces any earlier socket for the role.
            if (granted) sessions.put(role, socket);
        }
        if (!granted) { Wire.write(socket, Wire.error(401, "电视未通过申请或已超时，请重新扫码")); return false; }
        Wire.write(socket, new JSONObject().put("accepted", true).put("role", role));
        return true;
    }
    /**
     * Runs under the monitor, so commands, decisions and frames from all clients are applied one
     * at a time.
     */
    private synchronized JSONObject respond(Socket socket, String role, JSONObject payload) throws JSONException {
        // A socket that is no longer the role's session is told to re-authorize, and serve then
        // ends the connection.
        if (closed || sessions.get(role) != socket) return Wire.error(401, "admin".equals(role) ? "管理员授权已撤销，请重新输入密码" : "电视已撤销授权，请重新扫码");
        String type = payload.getString("type");
        if ("display".equals(role)) {
            if ("detach".equals(type)) { forget("display"); session.changed(); return new JSONObject().put("ok", true); }
            if (!"frame".equals(type)) return Wire.error(403, "仅限屏幕同步");
            JSONObject next = payload.getJSONObject("frame");
            // Frames must carry rows, at most 100 of them, and a pay code of at most 1000
            // characters.
            if (next.optJSONArray("rows") == null || next.getJSONArray("rows").length() > 100 || next.optString("payCode").length() > 1000)
                return Wire.error(400, "无效同步数据");
            new Match(next);
            // A payment is recorded only when a shown pay code differs from the previous frame's,
            // so repeated frames record it once.
            if (next.optBoolean("payShown") && !next.optString("payCode").isEmpty() &&
                (latest == null || !next.optString("payCode").equals(latest.optString("payCode"))))
                Attendance.payment(next.getString("payCode"));
            latest = next; lastFrame = System.nanoTime();
            return new JSONObject().put("ok", true).put("room", tournament.view().optString("room"));
        }
        JSONObject body; if ("state".equals(type)) body = tournament.view();
        else if (!"control".equals(type)) return Wire.error(404, "无此操作");
        else {
            JSONObject command = payload.getJSONObject("body"); String name = command.getString("op");
            if (Arrays.asList("addScreen", "removeScreen", "kickDealer", "leaveScreen").contains(name)) {
                // Non-admins may only add or remove screens here.
                if (!"admin".equals(role) && !"addScreen".equals(name) && !"removeScreen".equals(name)) return Wire.error(403, "仅管理员可以撤销权限");
                try { group.control(role, command); } catch (IllegalArgumentException error) { return Wire.error(400, error.getMessage()); }
                catch (JSONException error) { return Wire.error(400, "请核对屏幕信息并重试"); }
                session.changed(); body = tournament.view();
            } else {
                // While a display is bound, the dealer's own tournament commands are refused with
                // 409.
                if (connected("display")) return Wire.error(409, "副屏正在同步，请操作主屏或先退出同步");
                // Non-admins are limited to this list of ops; anything else needs the admin role.
                if (!"admin".equals(role) && !Arrays.asList("start", "pause", "next", "prev", "plus", "minus", "set", "restart", "reopen", "test", "admit", "rebuy", "reenter", "eliminate", "paySet", "payShow", "payClear").contains(name))
                    return Wire.error(403, "此操作需要管理员权限");
                try { body = tournament.command(command, role); } catch (Tournament.Conflict error) { return Wire.error(409, "赛事状态已变化，请核对后重试"); }
                catch (IllegalArgumentException error) { return Wire.error(400, error.getMessage()); } catch (JSONException error) { return Wire.error(400, "请检查输入内容"); }
                session.changed();
            }
        }
        // The pay code is stripped from every reply, and each one reports the screen group and the
        // caller's role.
        body.remove("payCode"); body.put("screens", group.info());
        return body.put("controller_role", role);
    }
    private void serve(SSLSocket socket) {
        try {
            // The 12 second timeout bounds every read, including the hello and the wait replies.
            socket.setSoTimeout(12000); socket.setTcpNoDelay(true); Wire.modern(socket); socket.startHandshake();
            String nonce = Wire.random();
            // The fresh nonce is bound into the client's signed hello, tying the proof to this
            // connection.
            Wire.write(socket, new JSONObject().put("nonce", nonce)
                .put("adminProtocol", "TAVERN-ADMIN-PASSWORD-2").put("displaySync", true));
            JSONObject hello = Wire.read(socket);
            if (!authorize(socket, nonce, hello)) return;
            String role = hello.getString("role");
            while (!closed) {
                JSONObject reply = respond(socket, role, Wire.read(socket));
                Wire.write(socket, reply);
                // A 401 reply means the session was revoked, so the connection is closed.
                if (reply.optInt("status") == 401) return;
            }
        } catch (Exception ignored) {
        } finally { synchronized (this) { sessions.values().remove(socket); } sockets.remove(socket); Wire.close(socket); }
    }
    @Override public void close() {
        // Only the first call runs; hideInvite wakes waiting authorize calls, which then see
        // closed.
        synchronized (this) { if (closed) return; closed = true; hideInvite(); sessions.clear(); group.close(); }
        // Closing the server socket makes the blocked accept throw and that thread exit, and
        // closing client sockets unblocks workers stuck in reads.
        Wire.close(server); pool.shutdownNow(); for (Socket socket : sockets) Wire.close(socket);
    }
}
