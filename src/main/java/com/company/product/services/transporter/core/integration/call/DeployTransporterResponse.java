package com.company.product.services.transporter.core.integration.call;

import com.company.product.services.deploy.core.DeployUtils;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The outcome of a transporter deployment, with the key (and certificate fingerprint) of the
 * deployed transporter.
 */
@Getter
@AllArgsConstructor
public class DeployTransporterResponse {

    public enum RESULT {
        DEPLOYED,
        ALREADY_EXIST
    }

    private final RESULT result;
    private final byte[] key;
    private final String fingerprint;

    /**
     * The key as hex string, null when there is none.
     */
    public String getKeyAsString() {
        return key == null ? null : DeployUtils.encodeHex(key);
    }
}
