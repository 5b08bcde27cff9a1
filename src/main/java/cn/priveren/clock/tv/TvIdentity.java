/*
 * Loads, or creates on first use, an RSA key pair kept in the Android key store under a fixed
 * alias. The certificate is self-signed with subject "Tavern TV", and the private key and
 * certificate are returned together as a RemoteServer.Identity.
 */
package cn.priveren.clock.tv;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

final class TvIdentity {
  /**
   * Synchronized so that two first calls cannot both generate a key for the alias.
   */
  static synchronized RemoteServer.Identity load(Context context) throws Exception {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    String alias = "tavern.tv.identity.3";
    // A pair is generated only once; every later call reuses the stored key and certificate.
    if (!keyStore.containsAlias(alias)) {
      KeyPairGenerator generator =
          KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
      generator.initialize(new KeyPairGeneratorSpec.Builder(context)
          .setAlias(alias)
          .setSubject(new X500Principal("CN=Tavern TV"))
          .setSerialNumber(BigInteger.ONE)
          .setKeySize(2048)
          .setStartDate(new Date(946684800000L))
          .setEndDate(new Date(4102444800000L))
          .build());
      generator.generateKeyPair();
    }
    // The key store creates the certificate while generating the pair, so it can be read back
    // here.
    return new RemoteServer.Identity(
        (PrivateKey) keyStore.getKey(alias, null),
        (X509Certificate) keyStore.getCertificate(alias));
  }
}
