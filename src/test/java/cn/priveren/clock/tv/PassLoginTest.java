/*
 * Tests PassLogin's enrollment and matching, then runs check over a real loopback TCP connection,
 * with PhoneApp.answer writing the phone's proof. Both ends of TAVERN-ADMIN-PASSWORD-2 meet, and
 * the tests show that a proof is accepted only for the right password and for the nonce the TV
 * side used.
 */
package cn.priveren.clock.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PassLoginTest {
    /**
     * The pin is 64 hex digits like a real one. The TV side of every exchange uses nonce-1.
     */
    private static final String PIN = "ab".repeat(32), DEVICE = "device";

    @Test public void enrollmentRefusesShortPasswordsAndMatchesOnlyTheRightOne() {
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> PassLogin.enrollment("1234567"));
        assertTrue(refused.getMessage().contains("8"));
        String verifier = PassLogin.enrollment("open sesame");
        // The verifier holds only the iteration count, salt and stored key, so the password text
        // never appears in it.
        assertFalse(verifier.contains("open sesame"));
        assertTrue(PassLogin.matches(verifier, "open sesame"));
        assertFalse(PassLogin.matches(verifier, "open sesamE"));
        // An empty verifier splits into a single part, so reading parts[3] throws and matches
        // returns false.
        assertFalse(PassLogin.matches("", "open sesame"));
    }

    /** Runs the exchange on a loopback connection; the phone answers for the given password and nonce. */
    private static boolean exchange(String verifier, String password, String phoneNonce) throws Exception {
        // Backlog 1 on loopback. The phone's connect completes through the backlog before accept
        // returns the TV's end.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket phone = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
             Socket tv = server.accept()) {
            // check blocks while reading the proof, so it runs on another thread while this one
            // plays the phone. Its checked exceptions are wrapped to fit the supplier.
            CompletableFuture<Boolean> result = CompletableFuture.supplyAsync(() -> {
                try { return PassLogin.check(tv, verifier, PIN, "nonce-1", DEVICE); }
                catch (Exception failed) { throw new IllegalStateException(failed); }
            });
            JSONObject challenge = Wire.read(phone);
            assertEquals(PassLogin.PROTOCOL, challenge.getString("protocol"));
            Wire.write(phone, new JSONObject().put("type", "password")
                    .put("proof", PhoneApp.answer(challenge, password, PIN, phoneNonce, DEVICE)));
            // get waits for check's verdict, and an exception thrown inside check surfaces here
            // wrapped.
            return result.get();
        }
    }

    @Test public void exchangeAcceptsTheRightPasswordOnlyForThisConnection() throws Exception {
        String verifier = PassLogin.enrollment("open sesame");
        assertTrue(exchange(verifier, "open sesame", "nonce-1"));
        assertFalse(exchange(verifier, "wrong password", "nonce-1"));
        // The right password, but the phone binds its proof to nonce-2 while the TV used nonce-1.
        // The HMAC masks differ, so unmasking gives a wrong client key and its SHA-256 misses the
        // stored key.
        assertFalse(exchange(verifier, "open sesame", "nonce-2"));
    }
}
