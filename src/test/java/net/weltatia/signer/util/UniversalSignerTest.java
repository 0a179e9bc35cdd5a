/*
 * Tests that UniversalSigner picks a signature container from a content type and produces XML,
 * PDF, plain-file and S/MIME signatures that verify against the token certificate under alias
 * "signer". One PKCS11Provider is logged in once and shared by every test. The sign helper writes
 * input to a temporary file and signs it into a sibling file through file URLs, while the mail
 * test serves and receives the message over HTTP. The verify helper checks the first CMS signer.
 */
package net.weltatia.signer.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.HttpServer;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import net.weltatia.signer.providers.PKCS11Provider;

/** Each container signs with the token's key, through UniversalSigner as the applet calls it. */
class UniversalSignerTest {

  /**
   * Shared by all tests, so each test uses its own file name to keep inputs and signed outputs
   * apart.
   */
  @TempDir
  static Path dir;
  static PKCS11Provider token;

  /**
   * Runs before any test, because every signing call below needs the token already logged in.
   */
  @BeforeAll
  static void login() throws Exception {
    token = new PKCS11Provider();
    token.login("1234");
  }

  /**
   * For example, "note.txt" is written to dir/note.txt and signed into dir/signed-note.txt, whose
   * path is returned.
   */
  static Path sign(String name, byte[] content) throws Exception {
    Path source = Files.write(dir.resolve(name), content);
    Path signed = dir.resolve("signed-" + name);
    new UniversalSigner().sign(source.toUri().toURL(), signed.toUri().toURL(), token, "signer");
    return signed;
  }

  static void verify(CMSSignedData cms) throws Exception {
    // Only the first signer is checked; with no signers, next() throws and the test fails.
    SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
    assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(token.getCertificate("signer"))));
  }

  @Test
  void contentTypeChoosesTheContainer() {
    UniversalSigner signer = new UniversalSigner();
    assertEquals(UniversalSigner.SignableType.XML, signer.getSignableType("text/xml"));
    assertEquals(UniversalSigner.SignableType.XML, signer.getSignableType("application/xml; charset=utf-8"));
    assertEquals(UniversalSigner.SignableType.XML, signer.getSignableType("message/xml"));
    assertEquals(UniversalSigner.SignableType.PDF, signer.getSignableType("application/pdf"));
    assertEquals(UniversalSigner.SignableType.MIME, signer.getSignableType("message/rfc822"));
    assertEquals(UniversalSigner.SignableType.MIME, signer.getSignableType("application/eml"));
    assertEquals(UniversalSigner.SignableType.FILE, signer.getSignableType("text/plain"));
  }

  @Test
  void xmlGetsAnEnvelopedSignatureThatValidates() throws Exception {
    Path signed = sign("order.xml", "<order><item>Book</item></order>".getBytes());
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Document document = factory.newDocumentBuilder().parse(signed.toFile());
    // The lookup is namespace-aware, so only an XMLDSig Signature element counts; if none exists,
    // item(0) is null and building the context fails.
    Node node = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
    DOMValidateContext context = new DOMValidateContext(token.getCertificate("signer").getPublicKey(), node);
    XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
    assertTrue(signature.validate(context));
    // The certificate must be embedded as the first entry of the KeyInfo's first X509Data.
    assertEquals(token.getCertificate("signer"),
            ((X509Data) signature.getKeyInfo().getContent().get(0)).getContent().get(0));
  }

  @Test
  void pdfGetsOneSignatureOverItsByteRange() throws Exception {
    // Builds a one-page PDF in memory as the input.
    ByteArrayOutputStream pdf = new ByteArrayOutputStream();
    try (PDDocument document = new PDDocument()) {
      document.addPage(new PDPage());
      document.save(pdf);
    }
    byte[] signed = Files.readAllBytes(sign("letter.pdf", pdf.toByteArray()));
    try (PDDocument document = Loader.loadPDF(signed)) {
      List<PDSignature> signatures = document.getSignatureDictionaries();
      assertEquals(1, signatures.size());
      // The signed content is the file bytes covered by the signature's ByteRange; the Contents
      // entry holds the detached CMS data checked against it.
      verify(new CMSSignedData(new CMSProcessableByteArray(signatures.get(0).getSignedContent(signed)),
              new ByteArrayInputStream(signatures.get(0).getContents(signed))));
    }
  }

  @Test
  void anyOtherFileIsHeldInACmsSignature() throws Exception {
    CMSSignedData cms = new CMSSignedData(Files.readAllBytes(sign("note.txt", "Pay 100".getBytes())));
    verify(cms);
    // The original bytes come back from inside the CMS structure, so the content is encapsulated,
    // not detached.
    assertArrayEquals("Pay 100".getBytes(), (byte[]) cms.getSignedContent().getContent());
  }

  @Test
  void mailFromAServerIsUploadedAsSignedSmime() throws Exception {
    byte[] mail = "From: a@signer.example\r\nSubject: Offer\r\nContent-Type: text/plain\r\n\r\nHello\r\n".getBytes();
    CompletableFuture<byte[]> uploaded = new CompletableFuture<byte[]>();
    // Port 0 lets the system choose a free loopback port; the real port is read back below.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/mail", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "message/rfc822");
      exchange.sendResponseHeaders(200, mail.length);
      exchange.getResponseBody().write(mail);
      exchange.close();
    });
    server.createContext("/upload", exchange -> {
      // Captures the uploaded body for the checks after the server stops; -1 sends a response with
      // no body.
      uploaded.complete(exchange.getRequestBody().readAllBytes());
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
    try {
      String base = "http://localhost:" + server.getAddress().getPort();
      new UniversalSigner().sign(new URL(base + "/mail"), new URL(base + "/upload"), token, "signer");
    } finally {
      // Stops the server even if signing throws.
      server.stop(0);
    }
    // Waits at most one second for the upload, so a missing upload fails with a timeout.
    MimeMessage message = new MimeMessage(null, new ByteArrayInputStream(uploaded.get(1, TimeUnit.SECONDS)));
    assertEquals("Offer", message.getSubject());
    // The cast requires the uploaded message to be multipart, as signed S/MIME is.
    SMIMESigned signed = new SMIMESigned((MimeMultipart) message.getContent());
    verify(signed);
    // Trim removes the trailing CRLF of the signed body.
    assertEquals("Hello", signed.getContent().getContent().toString().trim());
  }
}
