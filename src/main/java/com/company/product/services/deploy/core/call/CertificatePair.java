package com.company.product.services.deploy.core.call;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A generated certificate with its private key, both in PEM, and the SHA-1 fingerprint of the
 * certificate.
 */
@Getter
@AllArgsConstructor
public class CertificatePair {
    private final String pem;
    private final byte[] fingerprint;
}
