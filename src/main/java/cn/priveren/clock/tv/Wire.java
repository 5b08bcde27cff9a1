/*
 * The pieces of the TV's control protocol that the server, the screen group and discovery share:
 * message framing (one JSON object per message, a four-byte big-endian length and that many bytes
 * of UTF-8), error replies, random tokens, certificate pins, the six-digit check number both
 * screens show, signed device statements, TLS settings and the pinned client context, the LAN
 * address ranges, the pairing ticket that the QR code carries and the NSD service name.
 */
package cn.priveren.clock.tv;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

final class Wire {
    /**
     * Largest message read or written; a frame with 100 rows and a payment code stays far below.
     */
    static final int LIMIT = 1 << 20;
    private static final SecureRandom RANDOM = new SecureRandom();

    private Wire() {}

    /**
     * Reads exactly one message; a length of zero, a negative one or one over LIMIT is refused.
     */
    static JSONObject read(Socket socket) throws IOException, JSONException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        int length = in.readInt();
        if (length <= 0 || length > LIMIT) throw new IOException("message size " + length);
        byte[] data = new byte[length];
        in.readFully(data);
        return new JSONObject(new String(data, StandardCharsets.UTF_8));
    }

    static void write(Socket socket, JSONObject message) throws IOException {
        byte[] data = message.toString().getBytes(StandardCharsets.UTF_8);
        if (data.length > LIMIT) throw new IOException("message size " + data.length);
        OutputStream out = socket.getOutputStream();
        out.write(ByteBuffer.allocate(4 + data.length).putInt(data.length).put(data).array());
        out.flush();
    }

    /**
     * The reply for a refused request: ok false, the status (401 ends the connection) and a
     * message for the user.
     */
    static JSONObject error(int status, String message) throws JSONException {
        return new JSONObject().put("ok", false).put("status", status).put("error", message);
    }

    /** 24 random bytes as 48 lowercase hex, for invites, nonces and screen tags. */
    static String random() {
        byte[] value = new byte[24];
        RANDOM.nextBytes(value);
        return hex(value);
    }

    /** The certificate's SHA-256 as 64 lowercase hex. */
    static String pin(X509Certificate certificate) throws GeneralSecurityException {
        return hex(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
    }

    static String hex(byte[] value) {
        StringBuilder text = new StringBuilder(value.length * 2);
        for (byte item : value) text.append(Character.forDigit((item >> 4) & 15, 16)).append(Character.forDigit(item & 15, 16));
        return text.toString();
    }

    /** Refuses odd lengths and anything but hex digits. */
    static byte[] bytes(String hex) {
        if (hex.length() % 2 != 0 || !hex.matches("[0-9a-fA-F]*")) throw new IllegalArgumentException("无效编码");
        byte[] value = new byte[hex.length() / 2];
        for (int i = 0; i < value.length; i++) value[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return value;
    }

    /**
     * The six-digit number that the TV and the joining device both show; it is derived from the
     * TV's pin, the role, the invite and the device, so both sides compute it alone.
     */
    static String check(String pin, String role, String invite, String device) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(("TAVERN-CHECK-1|" + pin + "|" + role + "|"
                    + invite + "|" + device).getBytes(StandardCharsets.UTF_8));
            return String.format(Locale.US, "%06d", (ByteBuffer.wrap(digest).getInt() & 0x7fffffff) % 1_000_000);
        } catch (GeneralSecurityException missing) { throw new IllegalStateException(missing); }
    }

    /**
     * The bytes a phone signs in its hello: the TV's pin, this connection's nonce and every field
     * it claims.
     */
    static byte[] statement(String pin, String nonce, String role, String device, String invite, String model, boolean password) {
        return ("TAVERN-DEVICE-1|" + pin + "|" + nonce + "|" + role + "|" + device + "|" + invite + "|" + model + "|" + password)
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A phone's device id is its EC public key (X.509 encoding, hex) and the proof its
     * SHA256withECDSA signature over the statement, in hex; anything malformed is false.
     */
    static boolean verify(String device, String proof, byte[] statement) {
        try {
            if (device.length() > 1000 || proof.length() > 1000) return false;
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(bytes(device)));
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(key);
            signature.update(statement);
            return signature.verify(bytes(proof));
        } catch (Exception malformed) { return false; }
    }

    /** Limits the socket to TLS 1.2 and 1.3. */
    static void modern(SSLSocket socket) {
        List<String> enabled = new ArrayList<>(Arrays.asList("TLSv1.3", "TLSv1.2"));
        enabled.retainAll(Arrays.asList(socket.getSupportedProtocols()));
        socket.setEnabledProtocols(enabled.toArray(new String[0]));
    }

    /** A client context that trusts only the server certificate whose pin is given. */
    static SSLContext clientContext(String pin) throws GeneralSecurityException {
        X509TrustManager trust = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
                throw new CertificateException("no client certificates");
            }
            @Override public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
                try {
                    if (chain == null || chain.length == 0 || !pin(chain[0]).equals(pin)) throw new CertificateException("电视证书不匹配");
                    chain[0].checkValidity();
                } catch (CertificateException refused) { throw refused;
                } catch (GeneralSecurityException broken) { throw new CertificateException(broken); }
            }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{trust}, RANDOM);
        return context;
    }

    /**
     * The LAN ranges the TV serves and advertises: private (10/8, 172.16/12, 192.168/16),
     * link-local (169.254/16) and shared (100.64/10) IPv4 addresses.
     */
    static boolean local(InetAddress address) {
        if (!(address instanceof Inet4Address)) return false;
        byte[] raw = address.getAddress();
        return address.isSiteLocalAddress() || address.isLinkLocalAddress() || raw[0] == 100 && (raw[1] & 192) == 64;
    }

    /** True for an IPv4 literal in the LAN ranges; names are never looked up. */
    static boolean privateIP(String text) {
        if (text == null || !text.matches("([0-9]{1,3}[.]){3}[0-9]{1,3}")) return false;
        byte[] raw = new byte[4];
        String[] octets = text.split("[.]");
        for (int i = 0; i < 4; i++) {
            int value = Integer.parseInt(octets[i]);
            if (value > 255) return false;
            raw[i] = (byte) value;
        }
        try { return local(InetAddress.getByAddress(raw)); } catch (UnknownHostException impossible) { return false; }
    }

    /**
     * The pairing text of a QR code, TAVERN3|host|pin|purpose|invite, as RemoteServer.newInvite
     * makes it; a text that is no ticket for the purpose is refused with a message for the user.
     */
    static final class Ticket {
        final String host, pin, invite;

        Ticket(String text, String purpose) {
            String[] parts = text.trim().split("[|]", -1);
            if (parts.length != 5 || !"TAVERN3".equals(parts[0]) || !privateIP(parts[1])
                    || !parts[2].matches("[0-9a-f]{64}") || !parts[4].matches("[0-9a-f]{48}")) {
                throw new IllegalArgumentException("无法识别的二维码，请扫描电视上显示的二维码");
            }
            if (!purpose.equals(parts[3])) {
                throw new IllegalArgumentException("display".equals(purpose)
                        ? "请扫描副屏菜单「加入多屏同步 · 作为副屏」显示的二维码" : "请扫描电视上的荷官配对二维码");
            }
            host = parts[1]; pin = parts[2]; invite = parts[4];
        }
    }

    /** The NSD service name: a fixed prefix and the first 40 hex of the pin, 49 bytes in all. */
    static String service(String pin) {
        return "tavclock-" + pin.substring(0, Math.min(40, pin.length()));
    }

    static String roleName(String role) {
        return "admin".equals(role) ? "管理员" : "荷官";
    }

    static void close(Closeable... items) {
        for (Closeable item : items) {
            try { if (item != null) item.close(); } catch (IOException ignored) { }
        }
    }
}
