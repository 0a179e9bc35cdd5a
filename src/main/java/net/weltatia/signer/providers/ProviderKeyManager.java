/*
 * Acts only on the client side of a TLS handshake. Both client alias queries answer with the one
 * alias it was built with, whatever key types or issuers are asked for. The chain and private key
 * come from the KeyProvider, so the provider must be logged in before the handshake.
 */
package net.weltatia.signer.providers;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.X509KeyManager;

/**
 * Offers one key of a provider, and no other, as the client certificate of a TLS connection.
 */
public class ProviderKeyManager implements X509KeyManager {

  protected KeyProvider provider;
  protected String alias;

  public ProviderKeyManager(KeyProvider provider, String alias) {
    this.provider = provider;
    this.alias = alias;
  }

  public String[] getClientAliases(String keyType, Principal[] issuers) {
    return new String[] {alias};
  }

  public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
    return alias;
  }

  /**
   * There is no server alias, so this manager cannot act for a server.
   */
  public String[] getServerAliases(String keyType, Principal[] issuers) {
    return null;
  }

  public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
    return null;
  }

  /**
   * Uses the alias the caller passes, which the handshake takes from chooseClientAlias.
   */
  public X509Certificate[] getCertificateChain(String alias) {
    try {
      return provider.getChain(alias);
    } catch (GeneralSecurityException ex) {
      // A failure is logged and answered with null instead of being thrown into the handshake.
      Logger.getLogger(ProviderKeyManager.class.getName()).log(Level.SEVERE, null, ex);
      return null;
    }
  }

  public PrivateKey getPrivateKey(String alias) {
    try {
      return provider.getKey(alias);
    } catch (GeneralSecurityException ex) {
      Logger.getLogger(ProviderKeyManager.class.getName()).log(Level.SEVERE, null, ex);
      return null;
    }
  }
}

