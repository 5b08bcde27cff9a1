/*
 * The admin password, kept on the TV only as a verifier: a random salt, the PBKDF2-HMAC-SHA256
 * iteration count and the SHA-256 of the client key derived from the password (as in SCRAM), so
 * neither the password nor anything that logs in stands in storage. check runs the
 * TAVERN-ADMIN-PASSWORD-2 exchange on an open connection: the TV sends salt, iterations and a
 * fresh challenge; the phone answers with its client key masked by an HMAC over this TV's pin, the
 * connection's nonce, the device and the challenge, so the password never crosses the wire and a
 * proof is good for that one connection only.
 */
package cn.priveren.clock.tv;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

final class PassLogin {
    static final String PROTOCOL = "TAVERN-ADMIN-PASSWORD-2";
    private static final int ITERATIONS = 100_000;

    private PassLogin() {}

    /** The verifier to store for a new password; under 8 characters is refused. */
    static String enrollment(String password) {
        if (password.length() < 8) throw new IllegalArgumentException("管理员密码至少 8 位");
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return "2$" + ITERATIONS + "$" + Wire.hex(salt) + "$" + Wire.hex(storedKey(password, salt, ITERATIONS));
    }

    /** False for a wrong password and for an empty or malformed verifier. */
    static boolean matches(String verifier, String password) {
        try {
            String[] parts = verifier.split("[$]");
            return MessageDigest.isEqual(Wire.bytes(parts[3]),
                    storedKey(password, Wire.bytes(parts[2]), Integer.parseInt(parts[1])));
        } catch (RuntimeException malformed) { return false; }
    }

    /** True only when the phone proved the password behind the verifier on this connection. */
    static boolean check(Socket socket, String verifier, String pin, String nonce, String device) throws Exception {
        String[] parts = verifier.split("[$]");
        byte[] stored = Wire.bytes(parts[3]);
        String challenge = Wire.random();
        Wire.write(socket, new JSONObject().put("type", "password").put("protocol", PROTOCOL)
                .put("salt", parts[2]).put("iterations", Integer.parseInt(parts[1])).put("challenge", challenge));
        byte[] proof = Wire.bytes(Wire.read(socket).getString("proof"));
        byte[] signature = hmac(stored, transcript(pin, nonce, device, challenge));
        if (proof.length != signature.length) return false;
        for (int i = 0; i < proof.length; i++) proof[i] ^= signature[i];
        return MessageDigest.isEqual(stored, MessageDigest.getInstance("SHA-256").digest(proof));
    }

    /** What the proof is bound to: protocol, TV pin, connection nonce, device and challenge. */
    static byte[] transcript(String pin, String nonce, String device, String challenge) {
        return (PROTOCOL + "|" + pin + "|" + nonce + "|" + device + "|" + challenge).getBytes(StandardCharsets.UTF_8);
    }

    /** PBKDF2 of the password, then the client key from it; its own salt and count. */
    static byte[] clientKey(String password, byte[] salt, int iterations) {
        try {
            byte[] salted = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, 256)).getEncoded();
            return hmac(salted, "Client Key".getBytes(StandardCharsets.US_ASCII));
        } catch (GeneralSecurityException missing) { throw new IllegalStateException(missing); }
    }

    private static byte[] storedKey(String password, byte[] salt, int iterations) {
        try { return MessageDigest.getInstance("SHA-256").digest(clientKey(password, salt, iterations)); }
        catch (GeneralSecurityException missing) { throw new IllegalStateException(missing); }
    }

    static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException missing) { throw new IllegalStateException(missing); }
    }
}
