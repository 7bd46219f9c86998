package com.company.product.services.oauth.core.dto;

/**
 * The URL to send the user to for consent, with the PKCE verifier and state that the code
 * exchange needs back.
 */
public record Microsoft365AuthorizationRequest(String authorizationUrl, String codeVerifier, String state, String clientId,
                                               String tenantId) {
}
