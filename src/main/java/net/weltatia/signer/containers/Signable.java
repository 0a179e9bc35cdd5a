package net.weltatia.signer.containers;

import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A document that writes itself, signed with the given key, to out.
 */
public interface Signable {

  /**
   * cert is the signer's certificate. The CMS containers put chain into the signature as given.
   */
  public void sign(X509Certificate cert, PrivateKey key, X509Certificate[] chain, OutputStream out)
          throws Exception;
}
