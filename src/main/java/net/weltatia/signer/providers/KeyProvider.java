package net.weltatia.signer.providers;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.security.auth.login.LoginException;

/**
 * A store of signing keys that is opened with a PIN or password; what the PKCS#11 and PKCS#12
 * providers share.
 */
public abstract class KeyProvider {

  /**
   * Null until a login succeeds. The getters below fail before that.
   */
  protected KeyStore keyStore;
  protected char[] password;

  /**
   * Throws GeneralSecurityException when the PIN or password is wrong, FileNotFoundException when
   * the store cannot be found and IOException when it cannot be read.
   */
  public abstract void login(String password) throws GeneralSecurityException, IOException;

  /**
   * keyStore and password change only after load succeeds, so a failed login keeps the previous
   * store.
   */
  protected void load(KeyStore store, InputStream stream, String password)
          throws GeneralSecurityException, IOException {
    try {
      // A null password fails here with a NullPointerException.
      store.load(stream, password.toCharArray());
    } catch (IOException ex) {
      // Key stores report a wrong password as an IOException caused by the rejected login.
      if (ex.getCause() instanceof UnrecoverableKeyException
              || ex.getCause() instanceof LoginException) {
        // A wrong password is raised as a GeneralSecurityException, keeping the cause. Other read
        // failures stay IOException.
        throw new GeneralSecurityException(ex.getMessage(), ex.getCause());
      }
      throw ex;
    }
    keyStore = store;
    this.password = password.toCharArray();
  }

  /**
   * The entries that hold a private key, sorted, so that an index into them stays valid.
   */
  public String[] getAliases() throws KeyStoreException {
    ArrayList<String> aliases = new ArrayList<String>();
    for (String alias : Collections.list(keyStore.aliases())) {
      if (keyStore.isKeyEntry(alias)) {
        aliases.add(alias);
      }
    }
    // KeyStore gives aliases in no set order. The natural String order, which is case-sensitive,
    // fixes the index.
    Collections.sort(aliases);
    return aliases.toArray(new String[aliases.size()]);
  }

  public X509Certificate getCertificate(String alias) throws KeyStoreException {
    // Null for an unknown alias. A certificate that is not X.509 throws ClassCastException.
    return (X509Certificate) keyStore.getCertificate(alias);
  }

  public PrivateKey getKey(String alias) throws GeneralSecurityException {
    // Each key is recovered with the same password as the store.
    return (PrivateKey) keyStore.getKey(alias, password);
  }

  public X509Certificate[] getChain(String alias) throws KeyStoreException {
    Certificate[] chain = keyStore.getCertificateChain(alias);
    // The copy is retyped as X509Certificate[]. An entry of another type throws
    // ArrayStoreException.
    return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
  }
}
