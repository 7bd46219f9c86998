package com.company.product.utils.certificate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateUtilsTest {

    @Test
    void anEllipticCurveChainIsUsable(@TempDir Path dir) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        KeyPair ca = generator.generateKeyPair();
        KeyPair server = generator.generateKeyPair();
        File caFile = write(dir.resolve("ca.crt"), certificate("CN=ca.example", ca.getPublic(), "CN=ca.example", ca.getPrivate()));
        File certificateFile = write(dir.resolve("server.crt"), certificate("CN=server.example", server.getPublic(), "CN=ca.example", ca.getPrivate()));
        File keyFile = write(dir.resolve("server.key"), new PemObject("PRIVATE KEY", server.getPrivate().getEncoded()));
        assertTrue(CertificateUtils.isUsableIssuerChain(certificateFile, keyFile, caFile));
    }

    private static Object certificate(String subject, PublicKey key, String issuer, PrivateKey issuerKey) throws Exception {
        long now = System.currentTimeMillis();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(now),
                new Date(now - 60_000), new Date(now + 3_600_000), new X500Name(subject), key).build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey)));
    }

    private static File write(Path file, Object pem) throws Exception {
        try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(file.toFile()))) {
            writer.writeObject(pem);
        }
        return file.toFile();
    }
}
