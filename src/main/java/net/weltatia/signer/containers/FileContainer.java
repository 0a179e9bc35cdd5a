package net.weltatia.signer.containers;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Any file: a CMS (PKCS#7) signature that holds the whole content.
 */
public class FileContainer extends CMSContainer {

  public FileContainer(InputStream stream) {
    super(stream);
  }

  public void sign(X509Certificate cert, PrivateKey key, X509Certificate[] chain, OutputStream out)
          throws Exception {
    // The whole file is read into memory. It is embedded in the signature, so the output is larger
    // than the input.
    out.write(signContent(stream.readAllBytes(), true, cert, key, chain));
    stream.close();
  }
}
