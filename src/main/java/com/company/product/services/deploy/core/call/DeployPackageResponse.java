package com.company.product.services.deploy.core.call;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The outcome of an installation, the exit code of the installer, and the key and certificate
 * fingerprint of the installed product.
 */
@Getter
@AllArgsConstructor
public class DeployPackageResponse {

    public enum RESULT {
        DEPLOYED,
        ALREADY_EXIST,
        FAILURE
    }

    private final RESULT result;
    private final Integer exitCode;
    private final byte[] key;
    private final String fingerprint;
}
