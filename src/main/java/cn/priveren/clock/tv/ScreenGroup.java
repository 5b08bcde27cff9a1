/*
 * Keeps the set of secondary screens this device drives, with one Output thread per screen keyed
 * by its certificate pin. Screens enter through an addScreen ticket in control or through restore
 * from the session's saved list. Each thread connects over TLS, proves itself with a signed
 * statement of the kind verify checks, then pushes a tournament frame about every 400 ms. The
 * outputs map, lastMessage and each Output's phase, name, check, ip and invite are shared with the
 * threads, which change them while holding the owner's monitor. Every list change replaces epoch,
 * so control refuses requests built from an older info() snapshot.
 */
package cn.priveren.clock.tv;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ScreenGroup {
    private final RemoteServer owner;
    private final RemoteServer.Identity self;
    private final Tournament event;
    private final RemoteServer.Session session;
    private final Map<String, Output> outputs = new LinkedHashMap<>();
    /**
     * Random token reissued by changed() on every list change; clients echo it as groupEpoch, and
     * a mismatch makes control refuse the request.
     */
    private String epoch = Wire.random();
    /**
     * Reason the last screen was dropped, prefixed with its short id by discard; user actions
     * reset it to empty.
     */
    private String lastMessage = "";
    /**
     * Volatile because Output threads poll it in their loops; once set, threads stop without
     * discarding or saving.
     */
    private volatile boolean closed;

    ScreenGroup(RemoteServer server, RemoteServer.Identity identity, Tournament tournament, RemoteServer.Session current) {
        owner = server;
        self = identity;
        event = tournament;
        session = current;
    }

    /**
     * Takes the first eight characters in upper case, e.g. a pin starting 3fa9c0d1 shows as
     * 3FA9C0D1; anything shorter than eight shows a dash.
     */
    static String shortId(String id) {
        return id.length() >= 8 ? id.substring(0, 8).toUpperCase(Locale.US) : "—";
    }

    /**
     * Exact bytes that authenticate signs and verify checks; the prefix and field order must match
     * on both sides or every proof fails.
     */
    private static byte[] statement(String nonce, String dealer, String device, String invite) {
        return ("TAVERN-SCREEN-1|" + nonce + "|" + dealer + "|" + device + "|" + invite)
                .getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Accepts a device only if it is 64 hex plus a dot plus 48 hex, its certificate is at most
     * 10000 encoded characters, Wire.pin of that certificate equals the 64-hex prefix, and proof
     * is a SHA256withRSA signature over statement with this nonce and dealer. A device whose
     * prefix starts with dealer is refused, so a peer cannot claim the verifier's own pin.
     */
    static boolean verify(JSONObject request, String nonce, String dealer) throws Exception {
        String device = request.getString("device");
        String encoded = request.getString("certificate");
        String invite = request.getString("invite");
        if (!device.matches("[0-9a-f]{64}[.][0-9a-f]{48}") || encoded.length() > 10000 || device.startsWith(dealer)) {
            return false;
        }
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Wire.bytes(encoded)));
        if (!device.startsWith(Wire.pin(certificate) + ".")) return false;
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(certificate.getPublicKey());
        signature.update(statement(nonce, dealer, device, invite));
        return signature.verify(Wire.bytes(request.getString("proof")));
    }

    boolean hasScreens() {
        return !outputs.isEmpty();
    }

    void changed() {
        epoch = Wire.random();
    }

    void restore() {
        // Restores only while bound to a dealer and not itself acting as a display.
        if (!owner.connected("dealer") || owner.connected("display")) return;
        try {
            JSONArray remembered = new JSONArray(session.load("screens"));
            for (int index = 0; index < remembered.length(); index++) {
                JSONObject item = remembered.getJSONObject(index);
                String pin = item.getString("pin");
                String ip = item.getString("ip");
                String tag = item.getString("tag");
                // Each saved entry is re-checked before use: 64-hex pin not our own, private IP,
                // 48-hex tag, and not already running.
                if (pin.matches("[0-9a-f]{64}") && !pin.equals(self.pin) && Wire.privateIP(ip)
                        && tag.matches("[0-9a-f]{48}") && !outputs.containsKey(pin)) {
                    // Restored screens carry an empty invite because only already-approved screens
                    // are ever saved.
                    Output output = new Output(ip, pin, tag, "");
                    outputs.put(pin, output);
                    output.start();
                }
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Writes only screens with an empty invite, i.e. already approved; a screen still awaiting
     * approval is never stored and is forgotten on restart.
     */
    private void save() {
        JSONArray remembered = new JSONArray();
        for (Output output : outputs.values()) {
            if (output.invite.isEmpty()) {
                try {
                    remembered.put(new JSONObject().put("ip", output.ip)
                            .put("tag", output.tag).put("pin", output.pin));
                } catch (JSONException ignored) {
                }
            }
        }
        session.save("screens", remembered.toString());
    }

    void removeAll() {
        // Flagging removed lets each running thread send a detach and stop on its own.
        for (Output output : outputs.values()) output.removed = true;
        outputs.clear();
        lastMessage = "";
        save();
        changed();
    }

    void close() {
        // closed is set before interrupting so a thread woken from sleep sees it and exits instead
        // of retrying.
        closed = true;
        for (Output output : outputs.values()) output.interrupt();
    }

    /**
     * Snapshot for the client, including the current epoch that must come back with the next
     * control call.
     */
    JSONObject info() throws JSONException {
        JSONArray screens = new JSONArray();
        for (Output output : outputs.values()) {
            screens.put(new JSONObject().put("pin", output.pin).put("name", output.name)
                    .put("phase", output.phase).put("number", output.check).put("ip", output.ip));
        }
        String following = owner.source();
        return new JSONObject().put("epoch", epoch).put("id", shortId(self.pin)).put("outputs", screens)
                .put("message", lastMessage).put("dealerBound", owner.connected("dealer"))
                .put("dealerOnline", owner.dealerOnline()).put("following", !following.isEmpty())
                .put("upstream", following.isEmpty() ? "" : shortId(following)).put("live", owner.live());
    }

    void control(String role, JSONObject request) throws JSONException {
        String operation = request.getString("op");
        // Optimistic check: any add, remove or drop since the client's last info() makes this
        // fail.
        if (!epoch.equals(request.optString("groupEpoch"))) {
            throw new IllegalArgumentException("屏幕列表已变化，请刷新后重试");
        }
        if ("addScreen".equals(operation)) {
            // Screens can be added only from the dealer role on a device that is bound to a dealer
            // and is not itself a display.
            if (!"dealer".equals(role) || !owner.connected("dealer") || owner.connected("display")) {
                throw new IllegalArgumentException("请从主屏的荷官端添加副屏");
            }
            Wire.Ticket ticket = new Wire.Ticket(request.getString("ticket"), "display");
            if (ticket.pin.equals(self.pin)) throw new IllegalArgumentException("不能将主屏加入自身");
            if (outputs.containsKey(ticket.pin)) throw new IllegalArgumentException("这台电视已在列表中");
            // A fresh random tag per added screen; with our pin it forms the device string the
            // screen is asked to approve.
            Output output = new Output(ticket.host, ticket.pin, Wire.random(), ticket.invite);
            outputs.put(ticket.pin, output);
            changed();
            lastMessage = "";
            output.start();
            return;
        }
        // Every operation other than addScreen needs an explicit confirmed flag.
        if (!request.optBoolean("confirmed")) throw new IllegalArgumentException("请确认屏幕操作");
        if ("removeScreen".equals(operation)) {
            Output output = outputs.remove(request.getString("target"));
            if (output == null) throw new IllegalArgumentException("副屏已不在本组");
            // The thread sees removed, sends a detach and exits; save then drops the screen from
            // storage.
            output.removed = true;
            lastMessage = "";
            changed();
            save();
            return;
        }
        // Only admins may reach kickDealer and leaveScreen, each valid only while that connection
        // exists; anything else reports the state as changed.
        if (!"admin".equals(role)) throw new IllegalArgumentException("需要管理员权限");
        if ("kickDealer".equals(operation) && owner.connected("dealer")) {
            owner.forget("dealer");
        } else if ("leaveScreen".equals(operation) && owner.connected("display")) {
            owner.forget("display");
        } else {
            throw new IllegalArgumentException("连接状态已变化");
        }
    }

    /**
     * Runs the connection to one screen for its whole life, reconnecting until it is removed, the
     * group closes or it gives up.
     */
    private final class Output extends Thread {
        volatile boolean removed;
        /**
         * Start time for the 90-second limit on pending invites in run.
         */
        private final long started = System.nanoTime();
        final String pin;
        final String tag;
        String ip;
        String invite;
        String name;
        String phase = "connecting";
        String check = "";

        Output(String address, String idPin, String deviceTag, String pairing) {
            super("screen-" + shortId(idPin));
            ip = address;
            pin = idPin;
            tag = deviceTag;
            invite = pairing;
            name = "电视 " + shortId(idPin);
            setDaemon(true);
        }

        private void discard(String message) {
            // Removes only if this thread is still the map's entry for pin and the group is open,
            // so a stale thread cannot drop a newer replacement or record a message after close.
            synchronized (owner) {
                if (outputs.get(pin) != this || closed) return;
                removed = true;
                outputs.remove(pin);
                lastMessage = shortId(pin) + " · " + message;
                changed();
                save();
            }
        }

        private boolean authenticate(SSLSocket socket) throws Exception {
            JSONObject challenge = Wire.read(socket);
            String nonce = challenge.getString("nonce");
            // A nonce that is not 48 hex or a missing displaySync flag means the screen lacks
            // display sync support, so it is dropped with an update message.
            if (!nonce.matches("[a-f0-9]{48}") || !challenge.optBoolean("displaySync")) {
                discard("请将副屏更新至 2.7.0");
                return false;
            }
            String device = self.pin + "." + tag;
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(self.key);
            // The remote screen's pin goes in the dealer slot of statement, the slot verify
            // compares against the verifier's own pin.
            signer.update(statement(nonce, pin, device, invite));
            Wire.write(socket, new JSONObject().put("role", "display").put("device", device)
                    .put("invite", invite).put("proof", Wire.hex(signer.sign()))
                    .put("certificate", Wire.hex(self.certificate.getEncoded())));
            while (!closed) {
                JSONObject reply = Wire.read(socket);
                // While the screen awaits approval, phase becomes approval, check holds the code
                // to compare on both screens, and each waiting reply is answered with wait so the
                // exchange continues.
                if (reply.optBoolean("waiting")) {
                    if (removed) return false;
                    synchronized (owner) {
                        phase = "approval";
                        check = Wire.check(pin, "display", invite, device);
                    }
                    Wire.write(socket, new JSONObject().put("type", "wait"));
                    continue;
                }
                if (reply.optBoolean("accepted") && "display".equals(reply.optString("role"))) {
                    synchronized (owner) {
                        // Approval consumes the invite; the empty invite is what makes save keep
                        // this screen and what run uses to stop counting failures.
                        invite = "";
                        check = "";
                        if (!removed && !closed) save();
                    }
                    return true;
                }
                // A previously paired screen refusing means it left sync; a pending one means the
                // request was declined.
                discard(invite.isEmpty() ? "副屏已退出同步" : "申请未通过，请重新扫码");
                return false;
            }
            return false;
        }

        private void transmit() throws Exception {
            InetSocketAddress address = session.endpoint(ip, pin);
            try (SSLSocket socket = (SSLSocket) Wire.clientContext(pin).getSocketFactory().createSocket()) {
                socket.connect(address, 2500);
                socket.setTcpNoDelay(true);
                // A screen silent for more than 4.8 s makes the read throw, which run treats as a
                // failure and retries.
                socket.setSoTimeout(4800);
                Wire.modern(socket);
                socket.startHandshake();
                if (closed || removed || !authenticate(socket)) return;
                while (!closed && !removed && !isInterrupted()) {
                    JSONObject frame = event.view();
                    // Operator controls are removed, and the payment code only goes out when the
                    // frame marks it as shown.
                    frame.remove("ops");
                    if (!frame.optBoolean("payShown")) frame.remove("payCode");
                    Wire.write(socket, new JSONObject().put("type", "frame").put("frame", frame));
                    JSONObject result = Wire.read(socket);
                    // A reply without ok means the screen stopped syncing, so it is dropped rather
                    // than retried.
                    if (!result.optBoolean("ok")) {
                        discard("已退出同步");
                        return;
                    }
                    synchronized (owner) {
                        phase = "online";
                        String room = result.optString("room").trim();
                        // The screen's reported room name replaces the default only if it is 1 to
                        // 40 characters after trimming.
                        if (!room.isEmpty() && room.length() <= 40) name = room;
                    }
                    Thread.sleep(400);
                }
                // After a user removal, one detach is sent and one reply read before the socket
                // closes; on close nothing is sent.
                if (removed && !closed) {
                    Wire.write(socket, new JSONObject().put("type", "detach"));
                    Wire.read(socket);
                }
            }
        }

        @Override
        public void run() {
            // Counts failures only to bound attempts for screens still awaiting approval.
            int failures = 0;
            while (!closed && !removed && !isInterrupted()) {
                try {
                    transmit();
                } catch (InterruptedException ignored) {
                    return;
                } catch (Exception ignored) {
                    // Failures caused by removal or close end the thread quietly instead of being
                    // retried.
                    if (closed || removed) return;
                    synchronized (owner) {
                        phase = "retry";
                        check = "";
                    }
                    // A pending screen is dropped on its fourth failure or once 90 s have passed
                    // since creation, e.g. a failure at 91 s discards even if it is the first;
                    // approved screens retry indefinitely.
                    if (!invite.isEmpty() && (++failures >= 4 || System.nanoTime() - started > 90_000_000_000L)) {
                        discard("连接失败，请确认副屏在线并重新扫码");
                        return;
                    }
                    // Retries may move to a new private address found by rediscover; the new ip is
                    // saved unless the screen is gone.
                    String address = session.rediscover(pin, ip);
                    if (Wire.privateIP(address) && !address.equals(ip)) synchronized (owner) {
                        ip = address;
                        if (!closed && !removed) save();
                    }
                    try {
                        Thread.sleep(1400);
                    } catch (InterruptedException interrupted) {
                        return;
                    }
                }
            }
        }
    }
}
