/*
 * Reads an RFC 822 message from the stream and signs it with S/MIME through Bouncy Castle's
 * generator, using the shared SHA256withRSA signer and certificate store. It then puts the signed
 * multipart in place of the message body and writes the whole message, headers included, to out.
 */
package net.weltatia.signer.containers;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.bouncycastle.mail.smime.SMIMESignedGenerator;

/**
 * An RFC 822 e-mail, written as an S/MIME signed message (multipart/signed) with its headers kept.
 */
public class MIMEContainer extends CMSContainer {

  public MIMEContainer(InputStream stream) {
    super(stream);
  }

  public void sign(X509Certificate cert, PrivateKey key, X509Certificate[] chain, OutputStream out)
          throws Exception {
    // The whole message is parsed here, so the stream can be closed right after.
    MimeMessage message = new MimeMessage(Session.getDefaultInstance(System.getProperties()), stream);
    stream.close();

    SMIMESignedGenerator generator = new SMIMESignedGenerator();
    generator.addSignerInfoGenerator(getSignerInfoGenerator(cert, key));
    generator.addCertificates(getCertificates(chain));
    MimeMultipart signed = generator.generate(message);

    message.setContent(signed, signed.getContentType());
    message.saveChanges();
    message.writeTo(out);
  }
}
