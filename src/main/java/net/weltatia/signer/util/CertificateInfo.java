/*
 * Wraps an X.509 certificate and splits its subject and issuer distinguished names into maps from
 * attribute code to value. Both maps are filled once in the constructor. getSubject and getIssuer
 * look codes up and return null for absent ones.
 */
package net.weltatia.signer.util;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CertificateInfo {

  protected X509Certificate cert;

  protected HashMap issuerTokens;
  protected HashMap subjectTokens;

  public CertificateInfo(X509Certificate cert) {
    this.cert = cert;

    subjectTokens = parseSubjectDN(cert.getSubjectDN().getName());
    issuerTokens = parseSubjectDN(cert.getIssuerDN().getName());
  }

  public String getIssuer(String code) {
    return (String) issuerTokens.get(code);
  }

  public String getSubject(String code) {
    return (String) subjectTokens.get(code);
  }

  protected final HashMap parseSubjectDN(String subjectDN) {
    HashMap tokens = new HashMap();
    if (subjectDN != null) {
      String[] results;
      // Multi-valued names join attributes with " + ", so both separators are used; e.g. "CN=A +
      // SERIALNUMBER=1, C=EE" yields three tokens.
      if (subjectDN.contains(" + ")) {
        results = subjectDN.split(" \\+ |, ");
      } else {
        results = subjectDN.split(", ");
      }
      for (int i = 0; i < results.length; i++) {
        String token = results[i];
        // A quoted value containing ", " gets split; the next piece is glued back, e.g. O="X, Y"
        // rejoins. Only one following piece is joined.
        if (token.contains("\"") && !token.endsWith("\"") && i + 1 < results.length) {
          token = token + ", " + results[++i];
        }
        try {
          // A token without "=" throws here and is logged and skipped. For a value containing "=",
          // only the text before its next "=" is kept. A repeated key keeps its last value.
          String key = token.split("=")[0].trim();
          String value = token.split("=")[1].trim();
          tokens.put(key, value);
        } catch (Exception ex) {
          Logger.getLogger(CertificateInfo.class.getName()).log(Level.SEVERE, null, ex);
        }
      }
    }
    return tokens;
  }

}
