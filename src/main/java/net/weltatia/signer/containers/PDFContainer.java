/*
 * Loads the whole PDF into memory and adds a signature dictionary named after the certificate's
 * CN. PDFBox then calls back for the signature bytes, and signContent makes them as a detached CMS
 * over the byte range PDFBox hands it. The result is appended with saveIncremental, so the bytes
 * already in the file stay unchanged.
 */
package net.weltatia.signer.containers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Calendar;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

import net.weltatia.signer.util.CertificateInfo;

/**
 * A PDF with a PDF signature: a detached CMS over the signed byte range, added as an incremental
 * update.
 */
public class PDFContainer extends CMSContainer {

  public PDFContainer(InputStream stream) {
    super(stream);
  }

  public void sign(final X509Certificate cert, final PrivateKey key, final X509Certificate[] chain,
          OutputStream out) throws Exception {
    PDDocument document = Loader.loadPDF(stream.readAllBytes());
    stream.close();
    try {
      PDSignature signature = new PDSignature();
      signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
      signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
      signature.setName(new CertificateInfo(cert).getSubject("CN"));
      signature.setSignDate(Calendar.getInstance());
      document.addSignature(signature, content -> {
        try {
          return signContent(content.readAllBytes(), false, cert, key, chain);
        } catch (Exception ex) {
          // The callback may throw only IOException, so any signing failure is wrapped in one.
          throw new IOException(ex);
        }
      });
      document.saveIncremental(out);
    } finally {
      document.close();
    }
  }
}
