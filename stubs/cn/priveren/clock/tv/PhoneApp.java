/*
 * Stand-in for the dealer and admin phone apps, which are other programs. It keeps the phone's
 * identity (an EC key pair whose public key is its device id, and the TV it was bound to) in a
 * file, connects to the TV's RemoteServer over TLS pinned to the TV's certificate, signs its hello,
 * answers the waiting rounds and the admin password exchange, and sends control commands. Run from
 * main, it reads one command a line from standard input (see the README) and, like the phone apps
 * showing the clock, keeps its session while it is connected: between commands it asks the TV for
 * the state every few seconds, under the same lock as the commands, so the TV's 12 second read
 * timeout does not end it. Settings (system properties): phone.identity (file), phone.model,
 * phone.host (address used instead of the one in the ticket, e.g. 127.0.0.1), phone.port (17689).
 * Compiled with the tests only.
 */
package cn.priveren.clock.tv;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;

final class PhoneApp {
    final String device, model;
    private final KeyPair keys;
    private final File file;
    /** The TV this phone is bound to: its pin and address, kept in the identity file. */
    String pin = "", host = "";
    String ticket = "";
    /** The six-digit number shown while the TV decides, and the last reply. */
    String number = "";
    JSONObject last = new JSONObject();
    private SSLSocket socket;

    PhoneApp(File file, String model) throws Exception {
        this.file = file; this.model = model;
        if (file != null && file.exists()) {
            String[] lines = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).split("\n", -1);
            KeyFactory factory = KeyFactory.getInstance("EC");
            keys = new KeyPair(factory.generatePublic(new X509EncodedKeySpec(Wire.bytes(lines[0]))),
                    factory.generatePrivate(new PKCS8EncodedKeySpec(Wire.bytes(lines[1]))));
            pin = lines.length > 2 ? lines[2] : ""; host = lines.length > 3 ? lines[3] : "";
        } else {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            keys = generator.generateKeyPair();
            save();
        }
        device = Wire.hex(keys.getPublic().getEncoded());
    }

    private void save() throws Exception {
        if (file == null) return;
        Files.write(file.toPath(), (Wire.hex(keys.getPublic().getEncoded()) + "\n" + Wire.hex(keys.getPrivate().getEncoded())
                + "\n" + pin + "\n" + host).getBytes(StandardCharsets.US_ASCII));
    }

    /** Reads the QR code in a screenshot and keeps its text as the ticket. */
    String scan(File image) throws Exception {
        BufferedImage picture = ImageIO.read(image);
        ticket = decode(picture.getWidth(), picture.getHeight(),
                picture.getRGB(0, 0, picture.getWidth(), picture.getHeight(), null, 0, picture.getWidth()));
        return ticket;
    }

    /** The text of the QR code in an image of ARGB pixels. */
    static String decode(int width, int height, int[] pixels) throws Exception {
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))),
                Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
    }

    /** Pairs as dealer with the ticket; blocks through the waiting rounds until the TV decides. */
    JSONObject pair(String address, int port) throws Exception {
        Wire.Ticket parsed = new Wire.Ticket(ticket, "dealer");
        JSONObject reply = open(address == null ? parsed.host : address, port, parsed.pin, "dealer", parsed.invite, null);
        if (reply.optBoolean("accepted")) { pin = parsed.pin; host = parsed.host; save(); }
        return reply;
    }

    /**
     * Connects and authorizes: the hello is signed over the TV's pin and this connection's nonce;
     * an admin with a password answers PassLogin's exchange. A null pin trusts the TV's
     * certificate on first use and learns its pin.
     */
    JSONObject open(String address, int port, String tvPin, String as, String invite, String password) throws Exception {
        close();
        String[] seen = {tvPin};
        SSLContext context = tvPin != null ? Wire.clientContext(tvPin) : SSLContext.getInstance("TLS");
        if (tvPin == null) context.init(null, new TrustManager[]{new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type) {}
            @Override public void checkServerTrusted(X509Certificate[] chain, String type) {
                try { seen[0] = Wire.pin(chain[0]); } catch (Exception broken) { throw new IllegalStateException(broken); }
            }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        socket = (SSLSocket) context.getSocketFactory().createSocket(address, port);
        socket.setSoTimeout(15000);
        Wire.modern(socket);
        socket.startHandshake();
        String nonce = Wire.read(socket).getString("nonce");
        boolean byPassword = password != null;
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(keys.getPrivate());
        signer.update(Wire.statement(seen[0], nonce, as, device, invite, model, byPassword));
        Wire.write(socket, new JSONObject().put("role", as).put("device", device).put("invite", invite)
                .put("model", model).put("password", byPassword).put("adminProtocol", PassLogin.PROTOCOL)
                .put("proof", Wire.hex(signer.sign())));
        if (tvPin == null) pin = seen[0];
        while (true) {
            JSONObject reply = Wire.read(socket);
            if ("password".equals(reply.optString("type"))) {
                Wire.write(socket, new JSONObject().put("type", "password").put("proof", answer(reply, password, seen[0], nonce, device)));
            } else if (reply.optBoolean("waiting")) {
                number = Wire.check(seen[0], as, invite, device);
                Wire.write(socket, new JSONObject().put("type", "wait"));
            } else {
                last = reply;
                if (!reply.optBoolean("accepted")) close();
                return reply;
            }
        }
    }

    /** The client's side of PassLogin's exchange: the client key masked by the HMAC of the transcript. */
    static String answer(JSONObject challenge, String password, String pin, String nonce, String device) throws Exception {
        byte[] client = PassLogin.clientKey(password, Wire.bytes(challenge.getString("salt")), challenge.getInt("iterations"));
        byte[] stored = java.security.MessageDigest.getInstance("SHA-256").digest(client);
        byte[] mask = PassLogin.hmac(stored, PassLogin.transcript(pin, nonce, device, challenge.getString("challenge")));
        for (int i = 0; i < client.length; i++) client[i] ^= mask[i];
        return Wire.hex(client);
    }

    JSONObject state() throws Exception { return send(new JSONObject().put("type", "state")); }

    /** A control command; request id, instance, rev and groupEpoch come from the last reply unless given. */
    JSONObject control(JSONObject body) throws Exception {
        if (!last.has("rev")) state();
        if (!body.has("request")) body.put("request", UUID.randomUUID().toString());
        if (!body.has("instance")) body.put("instance", last.optString("instance"));
        if (!body.has("rev")) body.put("rev", last.optLong("rev"));
        JSONObject screens = last.optJSONObject("screens");
        if (!body.has("groupEpoch") && screens != null) body.put("groupEpoch", screens.optString("epoch"));
        return send(new JSONObject().put("type", "control").put("body", body));
    }

    private JSONObject send(JSONObject message) throws Exception {
        if (socket == null) throw new IllegalStateException("not connected");
        Wire.write(socket, message);
        JSONObject reply = Wire.read(socket);
        if (reply.has("rev")) last = reply;
        if (reply.optInt("status") == 401) close();
        return reply;
    }

    void close() { Wire.close(socket); socket = null; }

    private static void print(JSONObject reply) {
        if (reply.has("status")) { System.out.println(reply.optInt("status") + " " + reply.optString("error")); return; }
        if (reply.optBoolean("accepted")) { System.out.println("accepted " + reply.optString("role")); return; }
        StringBuilder line = new StringBuilder("ok");
        for (String key : new String[]{"phase", "pos", "remaining", "rev", "alive", "fishLeft", "payShown", "controller_role"})
            if (reply.has(key)) line.append(' ').append(key).append('=').append(reply.opt(key));
        JSONObject screens = reply.optJSONObject("screens");
        if (screens != null) line.append(" screens=").append(screens.optJSONArray("outputs"));
        System.out.println(line);
    }

    public static void main(String[] args) throws Exception {
        String identity = System.getProperty("phone.identity", "phone.id");
        PhoneApp phone = new PhoneApp(new File(identity), System.getProperty("phone.model", "Phone-1"));
        String override = System.getProperty("phone.host");
        int port = Integer.getInteger("phone.port", 17689);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        System.out.println("phone " + phone.device.substring(phone.device.length() - 8) + " ready");
        Thread keeper = new Thread(() -> {
            while (true) {
                try { Thread.sleep(4000); } catch (InterruptedException stopped) { return; }
                synchronized (phone) {
                    if (phone.socket == null) continue;
                    try { phone.state(); } catch (Exception lost) { phone.close(); }
                }
            }
        });
        keeper.setDaemon(true); keeper.start();
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            try { synchronized (phone) {
                switch (words[0]) {
                    case "scan": System.out.println("ticket " + phone.scan(new File(rest))); break;
                    case "pair":
                        phone.number = "";
                        Thread watcher = new Thread(() -> {
                            try { while (phone.number.isEmpty()) Thread.sleep(100); System.out.println("number " + phone.number); }
                            catch (InterruptedException ignored) { }
                        });
                        watcher.setDaemon(true); watcher.start();
                        print(phone.pair(override, port)); watcher.interrupt(); break;
                    case "connect":
                        print(phone.open(override != null ? override : phone.host, port, phone.pin, "dealer", "", null)); break;
                    case "admin":
                        JSONObject reply = phone.open(override != null ? override : System.getProperty("phone.tv", phone.host), port, null, "admin", "", rest);
                        System.out.println("tv " + phone.pin.substring(0, 8).toUpperCase(java.util.Locale.US));
                        print(reply); break;
                    case "state": print(phone.state()); break;
                    case "do": print(phone.control(body(rest))); break;
                    case "addscreen":
                        phone.state();
                        print(phone.control(new JSONObject().put("op", "addScreen").put("ticket", phone.scan(new File(rest))))); break;
                    case "removescreen":
                        phone.state();
                        print(phone.control(new JSONObject().put("op", "removeScreen").put("target", rest).put("confirmed", true))); break;
                    case "kick": phone.state(); print(phone.control(new JSONObject().put("op", "kickDealer").put("confirmed", true))); break;
                    case "leave": phone.state(); print(phone.control(new JSONObject().put("op", "leaveScreen").put("confirmed", true))); break;
                    case "quit": phone.close(); return;
                    case "": break;
                    default: System.out.println("unknown command " + words[0]);
                }
            } } catch (Exception failed) { System.out.println("error " + failed); }
        }
        phone.close();
    }

    /** "OP field=value …" or "OP {json}" as a control body; numbers and true/false are typed. */
    static JSONObject body(String text) throws Exception {
        String[] words = text.trim().split("\\s+", 2);
        if (words.length > 1 && words[1].startsWith("{")) return new JSONObject(words[1]).put("op", words[0]);
        JSONObject body = new JSONObject().put("op", words[0]);
        if (words.length > 1) for (String pair : words[1].split("\\s+")) {
            String[] parts = pair.split("=", 2);
            String value = parts.length > 1 ? parts[1] : "";
            if (value.matches("-?[0-9]+")) body.put(parts[0], Long.parseLong(value));
            else if (value.matches("true|false")) body.put(parts[0], Boolean.parseBoolean(value));
            else body.put(parts[0], value);
        }
        return body;
    }
}
