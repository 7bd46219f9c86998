package com.company.product.services.oauth.core.dto;

import com.company.product.services.core.annotations.N;

import lombok.Getter;
import lombok.ToString;

/**
 * Whether an OAuth token can be used, with the reason and the provider's details when not.
 */
@Getter
@ToString
public class TokenValidationResult {

    public enum ValidationStatus {
        VALID,
        INVALID_TOKEN,
        CONNECTION_ERROR,
        UNKNOWN_ERROR
    }

    private final ValidationStatus status;
    private final String message;
    private final @N String errorDetails;

    public TokenValidationResult(ValidationStatus status, String message) {
        this(status, message, null);
    }

    public TokenValidationResult(ValidationStatus status, String message, @N String errorDetails) {
        this.status = status;
        this.message = message;
        this.errorDetails = errorDetails;
    }
}
