package com.company.product.services.transporter.core.integration.call;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Whether a transporter key was found on the host or injected into it, and the key (hex).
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
}
