// Stand-in for the registration server's certificate authority: issues the card's X.509 certificates.
package server;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;

/** A CA made at start: a self-signed RSA certificate whose key signs one certificate per card key. */
public class CertificateAuthority {
    private static final long YEAR = 365L * 24 * 3600 * 1000;

    public final String name;
    public final X509Certificate certificate;
    private final KeyPair keys;

    public CertificateAuthority(String name) {
        this.name = name;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
            certificate = sign(new JcaX509v3CertificateBuilder(new X500Name(name), serial(), new Date(),
                    new Date(System.currentTimeMillis() + 10 * YEAR), new X500Name(name), keys.getPublic())
                    .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                    .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The certificate of a card key: authentication (9A), signature (9C) or key management (9D). */
    public X509Certificate issue(String subject, String slot, PublicKey key) throws Exception {
        int usage = slot.equals("9D") ? KeyUsage.keyEncipherment
                : slot.equals("9C") ? KeyUsage.digitalSignature | KeyUsage.nonRepudiation : KeyUsage.digitalSignature;
        return sign(new JcaX509v3CertificateBuilder(certificate, serial(), new Date(),
                new Date(System.currentTimeMillis() + YEAR), new X500Name("CN=" + subject), key)
                .addExtension(Extension.keyUsage, true, new KeyUsage(usage)));
    }

    private X509Certificate sign(X509v3CertificateBuilder builder) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    private static BigInteger serial() {
        return new BigInteger(64, new SecureRandom());
    }
}
