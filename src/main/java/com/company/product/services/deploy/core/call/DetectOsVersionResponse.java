package com.company.product.services.deploy.core.call;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The OS of the endpoint; exitCode is that of the detection script (0 on success).
 */
@Getter
@AllArgsConstructor
public class DetectOsVersionResponse {
    private final int exitCode;
    private final String osName;
    private final String osVersion;
    private final String osType;
}
