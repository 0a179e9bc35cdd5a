/*
 * Builds a TLS socket factory whose key manager takes the client certificate and key for one alias
 * from a KeyProvider. It then hands out sockets or HTTPS connections that use that factory for
 * client authentication. The factory is built once in the constructor and shared by every
 * openSocket and open call. If building the context fails, the error is only logged and factory
 * stays null, so later calls fail with a NullPointerException.
 */
package net.weltatia.signer.util;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import net.weltatia.signer.providers.KeyProvider;
import net.weltatia.signer.providers.ProviderKeyManager;

public class SSLClientCertConnection {

  protected KeyProvider provider;
  protected String alias;
  protected SSLSocketFactory factory;

  public SSLClientCertConnection(KeyProvider provider, String alias) {
    this.provider = provider;
    this.alias = alias;

    try {
      // A single key manager bound to the provider and alias supplies the client credentials
      // during the handshake.
      KeyManager[] keyManager = new KeyManager[1];
      keyManager[0] = new ProviderKeyManager(provider, alias);

      SSLContext context = SSLContext.getInstance("TLS");
      // null trust managers: the default ones validate the server chain
      context.init(keyManager, null, null);
      factory = context.getSocketFactory();

    } catch (KeyManagementException ex) {
      Logger.getLogger(SSLClientCertConnection.class.getName()).log(Level.SEVERE, null, ex);
    } catch (NoSuchAlgorithmException ex) {
      Logger.getLogger(SSLClientCertConnection.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  public SSLSocket openSocket(String host, int remoteport) throws IOException {
    // Opens a new TCP connection to host and port.
    return openSocket(host, remoteport, null);
  }

  public SSLSocket openSocket(String host, int remoteport, Socket socket)
          throws IOException {
    try {
      if (socket != null) {
        // TLS is layered over the given connected socket; the true autoClose argument closes that
        // socket when the SSL socket closes.
        return (SSLSocket) factory.createSocket(socket, host, remoteport, true);
      } else {
        return (SSLSocket) factory.createSocket(host, remoteport);
      }
    } catch (IOException ex) {
      // I/O errors are logged and turned into null, so callers must check the result instead of
      // relying on an exception.
      Logger.getLogger(SSLClientCertConnection.class.getName()).log(Level.SEVERE, null, ex);
      return null;
    }
  }

  /**
   * The cast requires an https URL; any other scheme throws ClassCastException, which is not
   * caught here. I/O errors give null.
   */
  public HttpsURLConnection open(URL location) {
    HttpsURLConnection httpsConnection;
    try {
      // Only this connection presents the client key; the process-wide default stays as it is.
      httpsConnection = (HttpsURLConnection) location.openConnection();
      httpsConnection.setSSLSocketFactory(factory);
    } catch (IOException ex) {
      Logger.getLogger(SSLClientCertConnection.class.getName()).log(Level.SEVERE, null, ex);
      return null;
    }

    return httpsConnection;
  }

  /**
   * Returns null if the default trust managers cannot be built.
   */
  public TrustManager[] getDefaultTrustManagers() {
    // Use the platform's default trust managers to validate certificate chains
    try {
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null KeyStore makes the factory load the platform's default trust store.
      tmf.init((KeyStore) null);
      return tmf.getTrustManagers();
    } catch (NoSuchAlgorithmException ex) {
      Logger.getLogger(SSLClientCertConnection.class.getName()).log(Level.SEVERE, null, ex);
      return null;
    } catch (KeyStoreException ex) {
      Logger.getLogger(SSLClientCertConnection.class.getName()).log(Level.SEVERE, null, ex);
      return null;
    }
  }
}
