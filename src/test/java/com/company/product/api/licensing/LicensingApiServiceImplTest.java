package com.company.product.api.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * The licence file check, with a key pair made for the test only (the product's own key is not involved).
 */
class LicensingApiServiceImplTest {

    private final LicensingApiServiceImpl service = new LicensingApiServiceImpl();

    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static byte[] licenseFile(String json, KeyPair signer) throws Exception {
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(signer.getPrivate());
        signature.update(payload);
        return (Base64.getEncoder().encodeToString(payload) + "\n" + Base64.getEncoder().encodeToString(signature.sign()))
                .getBytes(StandardCharsets.US_ASCII);
    }

    private static ByteArrayInputStream pem(KeyPair keyPair) {
        String pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(keyPair.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
        return new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    void readsOnlyALicenseSignedForTheGivenKey() throws Exception {
        KeyPair product = keyPair();
        byte[] file = licenseFile("{\"uuid\":\"lic-1\",\"ownerName\":\"Owner\"}", product);
        assertEquals("lic-1", service.readLicense(file, pem(product)).getUuid());
        assertEquals("lic-1", service.readLicense(file, new ByteArrayInputStream(product.getPublic().getEncoded())).getUuid());

        assertThrows(LicensingApiServiceException.class, () -> service.readLicense(file, pem(keyPair())));
    }

    @Test
    void refusesTamperedMalformedAndUnnamedLicenses() throws Exception {
        KeyPair product = keyPair();
        String[] lines = new String(licenseFile("{\"uuid\":\"lic-1\"}", product), StandardCharsets.US_ASCII).split("\n");
        String tampered = Base64.getEncoder().encodeToString("{\"uuid\":\"lic-2\"}".getBytes(StandardCharsets.UTF_8)) + "\n" + lines[1];
        assertThrows(LicensingApiServiceException.class,
                () -> service.readLicense(tampered.getBytes(StandardCharsets.US_ASCII), pem(product)));
        assertThrows(LicensingApiServiceException.class,
                () -> service.readLicense(lines[0].getBytes(StandardCharsets.US_ASCII), pem(product)));
        assertThrows(LicensingApiServiceException.class,
                () -> service.readLicense((lines[0] + "\n!!not base64!!").getBytes(StandardCharsets.US_ASCII), pem(product)));
        assertThrows(LicensingApiServiceException.class,
                () -> service.readLicense(licenseFile("{\"ownerName\":\"Owner\"}", product), pem(product)));
    }
}
