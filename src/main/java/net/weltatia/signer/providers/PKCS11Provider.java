package net.weltatia.signer.providers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

/**
 * The keys of a smart card, reached through the JDK's SunPKCS11 and the card's PKCS#11 library:
 * the one that the system property pkcs11Library names, else the first of the usual ones found.
 */
public class PKCS11Provider extends KeyProvider {

  /**
   * Tried in this order. The first regular file that exists is used.
   */
  protected static final String[] LIBRARIES = {
    "/usr/lib/x86_64-linux-gnu/opensc-pkcs11.so",
    "/usr/lib/aarch64-linux-gnu/opensc-pkcs11.so",
    "/usr/lib/opensc-pkcs11.so",
    "/usr/local/lib/opensc-pkcs11.so",
    "/Library/OpenSC/lib/opensc-pkcs11.so"
  };

  protected AuthProvider provider;

  protected String findLibrary() throws FileNotFoundException {
    String library = System.getProperty("pkcs11Library");
    // When pkcs11Library is set, only that path is tried. A missing file is not replaced by the
    // usual ones.
    for (String candidate : library != null ? new String[] {library} : LIBRARIES) {
      if (new File(candidate).isFile()) {
        return candidate;
      }
    }
    throw new FileNotFoundException("No PKCS#11 library found");
  }

  @Override
  public void login(String pin) throws GeneralSecurityException, IOException {
    // Configured once per instance. Later logins reuse the same provider.
    if (provider == null) {
      // configure returns a new provider named "SunPKCS11-Signer". Removing by that name lets a
      // later instance replace an earlier one.
      provider = (AuthProvider) Security.getProvider("SunPKCS11")
              .configure("--name = Signer\nlibrary = \"" + findLibrary() + "\"\n");
      // Registered, so that signatures made without naming a provider can use the card's keys.
      Security.removeProvider(provider.getName());
      // addProvider appends at the lowest preference.
      Security.addProvider(provider);
    }
    // The card keeps a login for the whole process: log out first, so that every PIN is checked.
    provider.logout();
    // No stream: the PKCS11 key store loads from the card, with the PIN as its password.
    load(KeyStore.getInstance("PKCS11", provider), null, pin);
  }
}
