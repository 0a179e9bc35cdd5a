/*
 * Parses the stream into a namespace-aware DOM and builds a JSR 105 signature with one reference
 * that covers the whole document and a KeyInfo that carries the signer's certificate. It adds the
 * Signature element under the root and serialises the changed DOM to out.
 */
package net.weltatia.signer.containers;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * An XML document with an enveloped XML signature over the whole document, whose KeyInfo holds the
 * signer's certificate.
 */
public class XMLContainer implements Signable {

  protected InputStream stream;

  public XMLContainer(InputStream stream) {
    this.stream = stream;
  }

  public void sign(X509Certificate cert, PrivateKey key, X509Certificate[] chain, OutputStream out)
          throws Exception {
    DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
    // Canonicalisation depends on namespace information, which a parser that is not
    // namespace-aware does not keep.
    builderFactory.setNamespaceAware(true);
    Document document = builderFactory.newDocumentBuilder().parse(stream);

    XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
    // The empty URI refers to the whole document; the enveloped transform removes the Signature
    // element before digesting, so adding that element does not change the digest it covers.
    Reference reference = factory.newReference("", factory.newDigestMethod(DigestMethod.SHA256, null),
            Collections.singletonList(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)),
            null, null);
    // SignedInfo is canonicalised inclusively and signed with RSA over SHA-256, so the key has to
    // be an RSA key.
    SignedInfo signedInfo = factory.newSignedInfo(
            factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
            factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
            Collections.singletonList(reference));
    KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
    KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(
            keyInfoFactory.newX509Data(Collections.singletonList(cert))));

    // With the root element as parent, the Signature element is appended as the root's last child,
    // and the DOM is changed in place.
    factory.newXMLSignature(signedInfo, keyInfo).sign(new DOMSignContext(key, document.getDocumentElement()));
    // An identity transformer writes the signed document with its default output settings.
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
  }
}
