/*
 * Runs against a PKCS#11 token with PIN 1234 that holds keys named expired and signer, and against
 * src/test/resources/signer.p12 with password secret. The first test checks how each provider
 * reports a wrong PIN, a missing library, a missing file and a wrong password. The second test
 * opens a loopback TLS server that demands a client certificate and checks that the token's key is
 * the one the client presents. It also checks that opening an HTTPS connection leaves the JVM's
 * default socket factory as it was.
 */
package net.weltatia.signer.providers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

import net.weltatia.signer.util.SSLClientCertConnection;

class ProvidersTest {

  static final String P12 = "src/test/resources/signer.p12";

  @Test
  void wrongPinMissingLibraryMissingFileAndWrongPassword() throws Exception {
    PKCS11Provider token = new PKCS11Provider();
    // A wrong PIN has to come back as GeneralSecurityException, which load makes out of the
    // store's IOException.
    assertThrows(GeneralSecurityException.class, () -> token.login("0000"));
    token.login("1234");
    // The aliases are sorted, so index 0 is expired and index 1 is signer.
    assertArrayEquals(new String[] {"expired", "signer"}, token.getAliases());

    String library = System.getProperty("pkcs11Library");
    System.setProperty("pkcs11Library", "/nonexistent/pkcs11.so");
    try {
      // A fresh provider is needed here, because the first one has already configured its library
      // and does not look for it again.
      assertThrows(FileNotFoundException.class, () -> new PKCS11Provider().login("1234"));
    } finally {
      System.setProperty("pkcs11Library", library);
    }

    assertThrows(FileNotFoundException.class, () -> new PKCS12Provider("/nonexistent.p12"));
    assertThrows(GeneralSecurityException.class, () -> new PKCS12Provider(P12).login("wrong"));
  }

  @Test
  void tokenKeyIsTheClientCertificateOfATlsConnection() throws Exception {
    PKCS11Provider token = new PKCS11Provider();
    token.login("1234");

    // The server: the .p12's valid key, trusting the token's certificate alone.
    KeyManagerFactory keys = KeyManagerFactory.getInstance("PKIX");
    keys.init(KeyStore.getInstance(new File(P12), "secret".toCharArray()), "secret".toCharArray());
    KeyStore trusted = KeyStore.getInstance("PKCS12");
    trusted.load(null, null);
    // Only the token's certificate is trusted, so the handshake succeeds only if the client
    // presents that certificate.
    trusted.setCertificateEntry("client", token.getCertificate("signer"));
    TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
    trust.init(trusted);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
    // Port 0 picks a free port, and a backlog of 1 is enough for the single connection.
    SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
            .createServerSocket(0, 1, InetAddress.getLoopbackAddress());
    server.setNeedClientAuth(true);
    CompletableFuture<Certificate> seen = CompletableFuture.supplyAsync(() -> {
      try (SSLSocket socket = (SSLSocket) server.accept()) {
        socket.startHandshake();
        return socket.getSession().getPeerCertificates()[0];
      } catch (IOException ex) {
        throw new UncheckedIOException(ex);
      }
    });

    System.setProperty("javax.net.ssl.trustStore", P12);
    System.setProperty("javax.net.ssl.trustStorePassword", "secret");
    try (SSLSocket socket = new SSLClientCertConnection(token, "signer").openSocket("localhost", server.getLocalPort())) {
      socket.startHandshake();
      // The read blocks until the server side has finished its handshake and closed its socket.
      socket.getInputStream().read();
    } finally {
      server.close();
    }
    assertEquals(token.getCertificate("signer"), seen.get(10, TimeUnit.SECONDS));

    SSLSocketFactory defaults = HttpsURLConnection.getDefaultSSLSocketFactory();
    HttpsURLConnection connection = new SSLClientCertConnection(token, "signer").open(new URL("https://localhost/"));
    // Opening a connection has to leave the JVM-wide default alone and set a factory on that
    // connection only.
    assertSame(defaults, HttpsURLConnection.getDefaultSSLSocketFactory());
    assertNotSame(defaults, connection.getSSLSocketFactory());
  }
}
