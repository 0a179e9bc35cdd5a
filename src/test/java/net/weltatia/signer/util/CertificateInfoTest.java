/*
 * Parses a subject name that begins with a multi-valued part joined by + and holds a quoted value
 * containing a comma. The test expects every attribute type to be mapped to its value, with the
 * quotes kept.
 */
package net.weltatia.signer.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CertificateInfoTest {

  @Test
  void multiValuedNameKeepsEveryField() throws Exception {
    KeyStore p12 = KeyStore.getInstance(new File("src/test/resources/signer.p12"), "secret".toCharArray());
    CertificateInfo info = new CertificateInfo((X509Certificate) p12.getCertificate("signer"));
    assertEquals(Map.of("CN", "\"Petrov, Ivan\"", "SERIALNUMBER", "PNOBG-123", "O", "Signer Test Ltd", "C", "BG"),
            info.parseSubjectDN("CN=\"Petrov, Ivan\" + SERIALNUMBER=PNOBG-123, O=Signer Test Ltd, C=BG"));
  }
}
