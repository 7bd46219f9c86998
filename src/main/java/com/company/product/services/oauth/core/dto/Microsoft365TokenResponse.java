package com.company.product.services.oauth.core.dto;

import com.company.product.services.core.annotations.N;

import java.time.Instant;

import lombok.Getter;
import lombok.ToString;

/**
 * Tokens from Microsoft 365, or the reason none were issued.
 */
@Getter
@ToString(exclude = {"accessToken", "refreshToken"})
public class Microsoft365TokenResponse {

    private final @N String accessToken;
    private final @N String refreshToken;
    private final @N String tokenType;
    private final @N Integer expiresIn;
    private final @N Instant expiresAt;
    private final @N String scope;
    private final @N String email;
    private final @N TokenValidationResult tokenValidationResult;

    public Microsoft365TokenResponse(String accessToken, String refreshToken, String tokenType, Integer expiresIn,
                                     Instant expiresAt, String scope, String email, TokenValidationResult tokenValidationResult) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.tokenType = tokenType;
        this.expiresIn = expiresIn;
        this.expiresAt = expiresAt;
        this.scope = scope;
        this.email = email;
        this.tokenValidationResult = tokenValidationResult;
    }

    /**
     * A response without tokens, for the reason given.
     */
    public Microsoft365TokenResponse(TokenValidationResult error) {
        this(null, null, null, null, null, null, null, error);
    }

    public boolean hasAccessToken() {
        return accessToken != null && !accessToken.isEmpty();
    }
}
