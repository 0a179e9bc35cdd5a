/*
 * Two constants naming the PKCS#11 and PKCS#12 kinds of key provider.
 */
package net.weltatia.signer.providers;

public enum KeyProviderType {

  PKCS11, PKCS12
}
