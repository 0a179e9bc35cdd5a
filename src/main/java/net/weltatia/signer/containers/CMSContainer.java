package net.weltatia.signer.containers;

import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

/**
 * What the containers that sign with CMS (PKCS#7) share. The key is used through the JCA providers
 * that are registered, so a smart card's key signs on the card.
 */
public abstract class CMSContainer implements Signable {

  /**
   * The document to sign. Every sign here reads it to the end and closes it, so a container signs
   * once.
   */
  protected InputStream stream;

  public CMSContainer(InputStream stream) {
    this.stream = stream;
  }

  /**
   * Every CMS signer uses SHA256withRSA. A key of another algorithm fails when the content signer
   * is built, before anything is written.
   */
  protected SignerInfoGenerator getSignerInfoGenerator(X509Certificate cert, PrivateKey key)
          throws Exception {
    return new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(key), cert);
  }

  /**
   * The chain goes into the signature exactly as given. Any certificate it lacks is also missing
   * for the verifier.
   */
  protected Store getCertificates(X509Certificate[] chain) throws Exception {
    return new JcaCertStore(Arrays.asList(chain));
  }

  /**
   * The DER of a CMS signature over content, which it holds when encapsulate is set.
   */
  protected byte[] signContent(byte[] content, boolean encapsulate, X509Certificate cert,
          PrivateKey key, X509Certificate[] chain) throws Exception {
    CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
    generator.addSignerInfoGenerator(getSignerInfoGenerator(cert, key));
    generator.addCertificates(getCertificates(chain));
    // With encapsulate false the DER holds no content, so the verifier must get the signed bytes
    // some other way.
    return generator.generate(new CMSProcessableByteArray(content), encapsulate).getEncoded();
  }
}
