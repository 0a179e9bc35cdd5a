package net.weltatia.signer.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import net.weltatia.signer.containers.FileContainer;
import net.weltatia.signer.containers.MIMEContainer;
import net.weltatia.signer.containers.PDFContainer;
import net.weltatia.signer.containers.Signable;
import net.weltatia.signer.containers.XMLContainer;
import net.weltatia.signer.providers.KeyProvider;

public class UniversalSigner {

  protected enum SignableType {

    XML, PDF, MIME, FILE
  };

  /**
   * The order matters: an xml or pdf suffix wins before the message check, e.g. "application/xml"
   * gives XML, "message/rfc822" gives MIME, and "text/plain" gives FILE. Parameters such as
   * "; charset=utf-8" are left out of the checks.
   */
  protected SignableType getSignableType(String mimeType) {
    mimeType = mimeType.split(";")[0].trim();

    /* Check for xml and pdf */
    if (mimeType.endsWith("xml")) {
      return SignableType.XML;
    } else if (mimeType.endsWith("pdf")) {
      return SignableType.PDF;
    }

    /* Check for email */
    if (mimeType.startsWith("message") || mimeType.endsWith("eml")) {
      return SignableType.MIME;
    }

    /* Default to signing whole file */
    return SignableType.FILE;
  }

  protected Signable getSignableForLocation(URL location) throws Exception {

    URLConnection connection = location.openConnection();
    // This throws NullPointerException when the server reports no content type. It is lowercased
    // so the suffix checks ignore case.
    String contentType = connection.getContentType().toLowerCase();
    InputStream stream = connection.getInputStream();

    SignableType type = getSignableType(contentType);

    switch (type) {
      case XML:
        return new XMLContainer(stream);
      case PDF:
        return new PDFContainer(stream);
      case MIME:
        return new MIMEContainer(stream);
      case FILE:
        return new FileContainer(stream);
      default:
        return new FileContainer(stream);
    }
  }

  protected OutputStream getStreamForDestination(URL destination)
          throws IOException {
    return new URLOutputStream(destination);
  }

  /**
   * The destination stream is opened before signing begins, so an unreachable destination fails
   * before any key use. out is closed once signed, which for HTTP is what sends the upload.
   */
  public void sign(URL location, URL destination, KeyProvider provider, String certAlias)
          throws Exception {
    Signable signable = getSignableForLocation(location);
    OutputStream out = getStreamForDestination(destination);
    signable.sign(provider.getCertificate(certAlias), provider.getKey(certAlias), provider.getChain(certAlias), out);
    out.close();

  }

}
