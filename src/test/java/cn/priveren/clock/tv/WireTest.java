/*
 * Unit tests of Wire covering four things: parsing pairing tickets, the six-digit check number,
 * signed pairing statements, and a TLS client context pinned to one certificate. The TLS test runs
 * against an identity from TvIdentity over loopback.
 */
package cn.priveren.clock.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WireTest {
    /**
     * A pin of 64 hex digits and an invite of 48 hex digits.
     */
    private static final String PIN = "ab".repeat(32), INVITE = "cd".repeat(24);

    @Test public void ticketIsRefusedUnlessItIsOneForThatPurpose() {
        // A ticket is TAVERN3, host, pin, purpose and invite joined by bars, and it is accepted
        // only for the purpose passed as the second argument.
        Wire.Ticket ticket = new Wire.Ticket("TAVERN3|192.168.1.20|" + PIN + "|display|" + INVITE, "display");
        assertEquals("192.168.1.20", ticket.host);
        assertEquals(PIN, ticket.pin);
        assertEquals(INVITE, ticket.invite);
        // Each of these is refused: the wrong purpose, text that is not a ticket, a public host,
        // and an invite that is not hex.
        for (String text : new String[]{"TAVERN3|192.168.1.20|" + PIN + "|dealer|" + INVITE, "https://example.org",
                "TAVERN3|8.8.8.8|" + PIN + "|display|" + INVITE, "TAVERN3|192.168.1.20|" + PIN + "|display|xyz"}) {
            assertThrows(IllegalArgumentException.class, () -> new Wire.Ticket(text, "display"));
        }
        assertFalse(Wire.privateIP(null));
        assertFalse(Wire.privateIP("localhost"));
        assertTrue(Wire.privateIP("100.64.0.1") && Wire.privateIP("172.31.2.3") && !Wire.privateIP("172.32.2.3"));
    }

    @Test public void checkNumberAgreesOnBothSidesAndChangesWithAnyField() {
        // Both sides compute the number from pin, role, invite and device. The same inputs give
        // the same six digits, and changing any one of them gives different ones.
        String number = Wire.check(PIN, "dealer", INVITE, "device");
        assertTrue(number.matches("[0-9]{6}"));
        assertEquals(number, Wire.check(PIN, "dealer", INVITE, "device"));
        assertNotEquals(number, Wire.check("ef".repeat(32), "dealer", INVITE, "device"));
        assertNotEquals(number, Wire.check(PIN, "display", INVITE, "device"));
        assertNotEquals(number, Wire.check(PIN, "dealer", "00".repeat(24), "device"));
        assertNotEquals(number, Wire.check(PIN, "dealer", INVITE, "other"));
    }

    @Test public void verifyAcceptsOnlyTheSignedStatement() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair keys = generator.generateKeyPair();
        // The device id is the hex of the encoded EC public key, and the proof is the hex of its
        // signature over the statement.
        String device = Wire.hex(keys.getPublic().getEncoded());
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(keys.getPrivate());
        signer.update(Wire.statement(PIN, "n1", "dealer", device, INVITE, "Pixel", false));
        String proof = Wire.hex(signer.sign());
        assertTrue(Wire.verify(device, proof, Wire.statement(PIN, "n1", "dealer", device, INVITE, "Pixel", false)));
        // A changed nonce or role breaks the proof, and a device id that is not hex gives false
        // instead of throwing.
        assertFalse(Wire.verify(device, proof, Wire.statement(PIN, "n2", "dealer", device, INVITE, "Pixel", false)));
        assertFalse(Wire.verify(device, proof, Wire.statement(PIN, "n1", "admin", device, INVITE, "Pixel", false)));
        assertFalse(Wire.verify("zz", proof, Wire.statement(PIN, "n1", "dealer", device, INVITE, "Pixel", false)));
    }

    @Test public void clientContextTrustsOnlyThePinnedCertificate() throws Exception {
        // Registers the key store provider that TvIdentity.load needs.
        KeyStoreStandIn.install();
        RemoteServer.Identity identity = TvIdentity.load(RuntimeEnvironment.getApplication());
        try (SSLServerSocket server = (SSLServerSocket) identity.tls.getServerSocketFactory()
                .createServerSocket(0, 4, InetAddress.getLoopbackAddress())) {
            Thread acceptor = new Thread(() -> {
                // Serves two connections. Each one handshakes and then blocks on a read until the
                // client closes, and failures, such as the refused second handshake, are ignored.
                for (int i = 0; i < 2; i++) try (SSLSocket peer = (SSLSocket) server.accept()) {
                    peer.startHandshake();
                    peer.getInputStream().read();
                } catch (Exception ignored) { }
            });
            acceptor.start();
            try (SSLSocket good = (SSLSocket) Wire.clientContext(identity.pin).getSocketFactory()
                    .createSocket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
                Wire.modern(good);
                good.startHandshake();
                // With the right pin, the handshake after Wire.modern completes on TLS 1.2 or 1.3.
                assertTrue(good.getSession().getProtocol().matches("TLSv1.[23]"));
            }
            try (SSLSocket bad = (SSLSocket) Wire.clientContext("00".repeat(32)).getSocketFactory()
                    .createSocket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
                // A context pinned to any other value rejects the server's certificate.
                assertThrows(SSLException.class, bad::startHandshake);
            }
            // Waits up to 5 seconds for the acceptor before the server socket closes.
            acceptor.join(5000);
        }
    }
}
