package com.company.product.services.deploy.core.call;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Whether the key was found or written, the key (hex), and the remote exit code on failure.
 */
@Getter
@AllArgsConstructor
public class DetectOrInjectKeyResponse {

    public enum RESULT {
        ALREADY_EXIST,
        INJECTED,
        NOT_EXIST,
        FAILURE
    }

    private final RESULT result;
    private final String key;
    private final Integer exitCode;
}
