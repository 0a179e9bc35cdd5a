/*
 * The constructor checks that the path names an existing file. Each login opens the file anew and
 * hands it, with the password, to the shared load, which sets the key store and password only when
 * loading succeeds.
 */
package net.weltatia.signer.providers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * The keys of a PKCS#12 (.p12, .pfx) file, opened with its password.
 */
public class PKCS12Provider extends KeyProvider {

  protected File file;

  public PKCS12Provider(String file) throws FileNotFoundException {
    if (file == null || !new File(file).isFile()) {
      throw new FileNotFoundException(file);
    }
    this.file = new File(file);
  }

  @Override
  public void login(String password) throws GeneralSecurityException, IOException {
    InputStream stream = new FileInputStream(file);
    try {
      load(KeyStore.getInstance("PKCS12"), stream, password);
    } finally {
      stream.close();
    }
  }
}
