package com.company.product.services.oauth.core.microsoft;

import com.company.product.dto.Pair;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.libs.office365.services.graph.model.CertificateInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.oauth.core.BaseOAuthService;
import com.company.product.services.oauth.core.dto.Microsoft365AuthorizationRequest;
import com.company.product.services.oauth.core.dto.Microsoft365OAuthConfig;
import com.company.product.services.oauth.core.dto.Microsoft365TokenRefreshRequest;
import com.company.product.services.oauth.core.dto.Microsoft365TokenResponse;
import com.company.product.services.oauth.core.dto.TokenValidationResult;
import com.company.product.services.oauth.util.PKCEUtils;
import com.company.product.utils.certificate.CertificateUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service class for Microsoft 365 OAuth 2.0 authorization code flow
 * Provides modular methods for each step of the OAuth flow with PKCE support
 * Handles both client secret and certificate-based authentication
 *
 */
@Service
public class Microsoft365OAuthService extends BaseOAuthService {

  /**
   * {tenant} is replaced with the tenant ID before each request.
   */
  private static final String MICROSOFT_AUTHORIZATION_ENDPOINT = "https://login.microsoftonline.com/{tenant}/oauth2/v2.0/authorize";
  private static final String MICROSOFT_TOKEN_ENDPOINT = "https://login.microsoftonline.com/{tenant}/oauth2/v2.0/token";
  private static final String MICROSOFT_USERINFO_ENDPOINT = "https://graph.microsoft.com/v1.0/me?$select=mail,userPrincipalName";
  private static final String PROVIDER_PREFIX = "microsoft365";

  // Required Microsoft 365 scopes
  private static final String REQUIRED_SCOPES = "offline_access openid profile email User.Read User.ReadBasic.All Mail.Send https://outlook.office.com/SMTP.Send";

  @Autowired
  private GenericResolver gr;

  /**
   * Generate the authorization URL with PKCE parameters
   *
   * @param config OAuth configuration containing client ID, redirect URI, and tenant ID
   * @return Microsoft365AuthorizationRequest containing authorization URL and PKCE parameters
   * @throws Microsoft365OAuthServiceException if configuration is invalid or URL generation fails
   */
  public Microsoft365AuthorizationRequest generateAuthorizationRequest(Microsoft365OAuthConfig config)
      throws Microsoft365OAuthServiceException {
    // Any failure, including a null config, is rethrown as a Microsoft365OAuthServiceException.
    try {
      // Generate PKCE parameters
      PKCEUtils.PKCEParameters pkceParams = PKCEUtils.generatePKCEParameters(true);

      // Generate secure state parameter
      String state = generateSecureState(PROVIDER_PREFIX);

      // Build authorization URL
      String authUrl = MICROSOFT_AUTHORIZATION_ENDPOINT.replace("{tenant}", config.getTenantId());
      // LinkedHashMap keeps insertion order, so the query parameters always appear in the order
      // they were added.
      Map<String, String> params = new LinkedHashMap<>();
      params.put("client_id", config.getClientId());
      params.put("response_type", "code");
      params.put("redirect_uri", config.getRedirectUri());
      params.put("scope", REQUIRED_SCOPES);
      params.put("state", state);

      // Add PKCE parameters
      params.put("code_challenge", pkceParams.codeChallenge());
      params.put("code_challenge_method", pkceParams.codeChallengeMethod());

      // Let the user choose the account to sign in with
      params.put("prompt", "select_account");
      String fullAuthUrl = authUrl + "?" + buildQueryString(params);

      alerter.l7info("services.oauth.microsoft.auth_url.generated.success", config.getTenantId());

      // The caller must keep the verifier and state and pass this object back to
      // exchangeAuthorizationCode.
      return new Microsoft365AuthorizationRequest(
          fullAuthUrl,
          pkceParams.codeVerifier(),
          state,
          config.getClientId(),
          config.getTenantId()
      );

    } catch (Exception e) {
      alerter.error(Lang.get("services.oauth.microsoft.auth_url.generated.failure"), e);
      throw new Microsoft365OAuthServiceException(Lang.get("services.oauth.microsoft.auth_url.generated.failure"), e);
    }
  }

  /**
   * Exchange authorization code for access and refresh tokens
   * This is a convenience method that combines token exchange with email fetching
   *
   * @param authCode Authorization code received from Microsoft 365
   * @param authRequest Authorization request containing PKCE verifier and other parameters
   * @param config OAuth configuration containing client credentials
   * @return Microsoft365TokenResponse containing tokens and user information
   * @throws Microsoft365OAuthServiceException if token exchange fails
   */
  public Microsoft365TokenResponse exchangeAuthorizationCode(String authCode, Microsoft365AuthorizationRequest authRequest, Microsoft365OAuthConfig config)
      throws Microsoft365OAuthServiceException {

    // Only IOException becomes an error response. The IllegalArgumentException below and the
    // assertion failure propagate to the caller.
    try {
      // Validate PKCE and state parameters
      validatePKCEAndAge(authRequest.codeVerifier(), authRequest.state());

      // Validate configuration - either client secret or certificate must be provided
      if ((config.getClientSecret() == null || config.getClientSecret().trim().isEmpty()) &&
          !config.hasCertificate()) {
        throw new IllegalArgumentException("Either client secret or client certificate is required for Microsoft 365 OAuth token exchange");
      }

      // The tenant and client ID come from the stored authorization request, not from config, so
      // the code is redeemed with the same tenant and client it was issued for. This token URL is
      // also the audience of the client assertion.
      String tokenUrl = MICROSOFT_TOKEN_ENDPOINT.replace("{tenant}", authRequest.tenantId());

      Map<String, String> params = new LinkedHashMap<>();
      params.put("client_id", authRequest.clientId());
      params.put("grant_type", "authorization_code");
      params.put("code", authCode);
      params.put("redirect_uri", config.getRedirectUri());
      params.put("code_verifier", authRequest.codeVerifier());

      // Handle authentication based on available credentials
      if (config.hasCertificate()) {
        // Certificate-based authentication
        params.put("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");

        // Generate JWT assertion for certificate authentication
        try {
          String jwtAssertion = generateJWTAssertion(authRequest.clientId(), tokenUrl, config.getClientCertificate());
          params.put("client_assertion", jwtAssertion);
          alerter.l7info("Microsoft 365 OAuth: Using certificate-based authentication for token exchange");
        } catch (Exception e) {
          alerter.error("Microsoft 365 OAuth: Failed to generate JWT assertion for certificate authentication", e);
          throw new Microsoft365OAuthServiceException("Failed to generate JWT assertion for certificate authentication", e);
        }
      } else {
        // Client secret-based authentication
        params.put("client_secret", config.getClientSecret());
        alerter.l7info("Microsoft 365 OAuth: Using client secret-based authentication for token exchange");
      }

      String response = sendPostRequest(tokenUrl, params);

      // Check for OAuth errors first
      TokenValidationResult error = checkTokenError(response);
      // An OAuth error body is returned as an error response instead of being thrown, and it never
      // reaches the token parser.
      if (error != null) {
        return new Microsoft365TokenResponse(error);
      }

      // Parse token response
      Microsoft365TokenResponse tokenResponse = parseMicrosoftTokenResponse(response);

      // Fetch user email using the access token
      String userEmail = fetchUserEmail(tokenResponse.getAccessToken());

      // Return complete response with email
      Microsoft365TokenResponse finalTokenResponse = new Microsoft365TokenResponse(
          tokenResponse.getAccessToken(),
          tokenResponse.getRefreshToken(),
          tokenResponse.getTokenType(),
          tokenResponse.getExpiresIn(),
          tokenResponse.getExpiresAt(),
          tokenResponse.getScope(),
          userEmail,
          null
      );

      alerter.l7info("services.oauth.microsoft.code.exchange.success");
      return finalTokenResponse;
    } catch (IOException e) {
      alerter.error(Lang.get("services.oauth.microsoft.code.exchange.failure"), e);
      return new Microsoft365TokenResponse(handleConnectionException(e));
    } finally {
      // This runs on every exit, including thrown exceptions, so the verifier is always handed to
      // secureClearPKCE. The null check stops the finally block from throwing a second exception
      // when authRequest is null.
      secureClearPKCE(authRequest != null ? authRequest.codeVerifier() : null);
    }
  }

  /**
   * Refresh an expired access token using a refresh token
   *
   * @param refreshRequest Refresh request containing current refresh token and configuration
   * @return Microsoft365TokenResponse containing new tokens, or error information
   * @throws Microsoft365OAuthServiceException if token refresh fails
   */
  public Microsoft365TokenResponse refreshAccessToken(Microsoft365TokenRefreshRequest refreshRequest)
      throws Microsoft365OAuthServiceException {
    try {
      // Validate refresh token parameters
      validateTokenParameters(null, refreshRequest.getRefreshToken());

      String tokenUrl = MICROSOFT_TOKEN_ENDPOINT.replace("{tenant}", refreshRequest.getTenantId());
      Map<String, String> params = new LinkedHashMap<>();
      params.put("client_id", refreshRequest.getClientId());
      params.put("grant_type", "refresh_token");
      params.put("refresh_token", refreshRequest.getRefreshToken());

      // Handle authentication based on credential type
      if (refreshRequest.isUseCertificate()) {
        alerter.l7info("Microsoft 365 OAuth: Using certificate-based authentication for token refresh");
        params.put("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
        // Generate JWT assertion for certificate authentication
        try {
          String jwtAssertion = generateJWTAssertion(refreshRequest.getClientId(), tokenUrl, refreshRequest.getClientCertificate());
          params.put("client_assertion", jwtAssertion);
          alerter.l7info("Microsoft 365 OAuth: Successfully generated JWT assertion for certificate-based refresh");
        } catch (Exception e) {
          alerter.error("Microsoft 365 OAuth: Failed to generate JWT assertion for certificate refresh", e);
          throw new Microsoft365OAuthServiceException("Failed to generate JWT assertion for certificate refresh", e);
        }

      } else {
        params.put("client_secret", refreshRequest.getClientSecret());
        alerter.l7info("Microsoft 365 OAuth: Using client secret-based authentication for token refresh");
      }
      // The refresh asks for the same scopes as the authorization request.
      params.put("scope", REQUIRED_SCOPES);

      String response = sendPostRequest(tokenUrl, params);

      // Check for OAuth errors first
      TokenValidationResult err = checkTokenError(response);
      if (err != null) {
        return new Microsoft365TokenResponse(err);
      }

      // Parse refresh response
      Microsoft365TokenResponse tokenResponse = parseMicrosoftTokenResponse(response);

      alerter.l7info("services.oauth.microsoft.token.refresh.success");
      return tokenResponse;

    } catch (IOException e) {
      alerter.error(Lang.get("services.oauth.microsoft.token.refresh.failure"), e);
      return new Microsoft365TokenResponse(handleConnectionException(e));
    }
  }

  /**
   * Validates and refreshes access tokens if needed, returning valid tokens
   * Supports both client secret and certificate-based authentication
   */
  public Microsoft365TokenResponse getValidTokens(String clientId, String clientSecret, String clientCertificate,
      String tenantId, String accessToken, String refreshToken, boolean useCertificate) {

    // Null means the parameters were invalid or an exception was thrown. A non-null response may
    // still carry an error result instead of tokens.
    try {
      // Validate required parameters
      if (clientId == null || tenantId == null) {
        alerter.l7warn("Microsoft 365 OAuth: Missing required parameters (clientId or tenantId)");
        return null;
      }

      // Validate authentication parameters
      if (useCertificate) {
        // This value is a certificate identifier that generateJWTAssertion resolves. It is not the
        // certificate data itself.
        if (clientCertificate == null || clientCertificate.trim().isEmpty()) {
          alerter.l7warn("Microsoft 365 OAuth: Certificate ID is required for certificate-based authentication");
          return null;
        }
      } else {
        if (clientSecret == null || clientSecret.trim().isEmpty()) {
          alerter.l7warn("Microsoft 365 OAuth: Client secret is required for client secret-based authentication");
          return null;
        }
      }

      // Step 1: Check current token status
      TokenValidationResult tokenValidationResult = checkValidateAccessToken(accessToken);
      // Only VALID skips the refresh. That response holds just the access token and its validation
      // result, with no refresh token or expiry.
      if (tokenValidationResult.getStatus() == TokenValidationResult.ValidationStatus.VALID) {
        return new Microsoft365TokenResponse(
            accessToken, null, null, null, null, null, null, tokenValidationResult
        );
      }

      // Step 2: Token is not valid - proceed with refresh
      alerter.l7info("Microsoft 365 OAuth: Access token expiring, refreshing proactively");

      // Create refresh request with appropriate authentication
      Microsoft365TokenRefreshRequest refreshRequest;
      if (useCertificate) {
        refreshRequest = new Microsoft365TokenRefreshRequest(clientId, tenantId, clientCertificate,
            refreshToken, true);
        alerter.l7info("Microsoft 365 OAuth: Using certificate-based authentication for token refresh");
      } else {
        refreshRequest = new Microsoft365TokenRefreshRequest(clientId, tenantId, clientSecret,
            refreshToken);
        alerter.l7info("Microsoft 365 OAuth: Using client secret-based authentication for token refresh");
      }

      Microsoft365TokenResponse refreshedTokens = refreshAccessToken(refreshRequest);

      // A token error from the refresh comes back as a response without an access token. It is
      // still returned so the caller can read the error.
      if (refreshedTokens != null && refreshedTokens.getAccessToken() != null) {
        alerter.l7info("Microsoft 365 OAuth: Successfully refreshed access token");
        return refreshedTokens;
      } else {
        alerter.l7error("Microsoft 365 OAuth: Token refresh returned null or invalid token");
        return refreshedTokens; // Return the response even if it's an error response
      }

    } catch (IllegalArgumentException e) {
      alerter.l7warn("Microsoft 365 OAuth: Invalid parameters - " + e.getMessage());
      return null;
    } catch (Microsoft365OAuthServiceException e) {
      // Handle specific OAuth exceptions
      String errorMsg = e.getMessage();
      // A revoked or expired refresh token is recognised only by "invalid_grant" appearing in the
      // exception message.
      if (errorMsg != null && errorMsg.contains("invalid_grant")) {
        alerter.l7warn("services.oauth.microsoft.refresh.token.invalid");
      } else {
        alerter.error(Lang.get("services.oauth.microsoft.token.get.failure"), e);
      }
      return null;
    } catch (Exception e) {
      alerter.error(Lang.get("services.oauth.microsoft.token.get.unexpected"), e);
      return null;
    }
  }

  /**
   * Check the status of an access token
   *
   * @param accessToken The access token to check
   * @return TokenValidationResult containing token status and details
   */
  public TokenValidationResult checkValidateAccessToken(String accessToken) {
    // Validate input
    if (accessToken == null || accessToken.isEmpty()) {
      // A null or empty token is rejected without a network call. This makes getValidTokens go
      // straight to refresh.
      alerter.l7warn("services.oauth.microsoft.access_token.empty");
      return new TokenValidationResult(
          TokenValidationResult.ValidationStatus.INVALID_TOKEN,
          "Access token is null or empty"
      );
    }

    String url = "https://graph.microsoft.com/v1.0/me";
    Map<String, String> headers = new LinkedHashMap<>();
    headers.put("Authorization", "Bearer " + accessToken);
    headers.put("Accept", "application/json");

    try {
      String response = sendGetRequest(url, headers);
      Map<String, Object> responseData = objectMapper.readValue(response, Map.class);

      // Check for error in response
      if (responseData.containsKey("error")) {
        Map<String, Object> error = (Map<String, Object>) responseData.get("error");
        String code = (String) error.get("code");
        String message = (String) error.get("message");
        switch (code) {
          // Only this code is treated as an unusable token.
          case "InvalidAuthenticationToken":
            return new TokenValidationResult(
                TokenValidationResult.ValidationStatus.INVALID_TOKEN,
                "Invalid or expired token",
                message
            );

          // Graph accepted the token and only refused the operation, so the token counts as VALID
          // and no refresh is triggered.
          case "Authorization_RequestDenied":
            return new TokenValidationResult(
                TokenValidationResult.ValidationStatus.VALID,
                "Valid token but insufficient privileges",
                message
            );

          default:
            return new TokenValidationResult(
                TokenValidationResult.ValidationStatus.UNKNOWN_ERROR,
                "Unknown token error",
                message
            );
        }
      }
      return new TokenValidationResult(
          TokenValidationResult.ValidationStatus.VALID,
          "Token is valid and active"
      );
    } catch (IOException e) {
      // Connection failures are mapped to a result by handleConnectionException instead of being
      // thrown.
      return handleConnectionException(e);
    }
  }

  /**
   * Fetch user email from Microsoft Graph API
   *
   * @param accessToken The access token to use for the API call
   * @return User's email address or null if not found
   */
  private String fetchUserEmail(String accessToken) {
    // Validate input
    if (accessToken == null || accessToken.trim().isEmpty()) {
      alerter.l7warn("services.oauth.microsoft.email.fetch.token_empty");
      return null;
    }

    try {
      // Create headers for authorized request
      Map<String, String> headers = new LinkedHashMap<>();
      headers.put("Authorization", "Bearer " + accessToken);
      headers.put("Accept", "application/json");

      // Make request to userInfo endpoint
      alerter.l7info("services.oauth.microsoft.email.fetch.attempt");
      String response = sendGetRequest(MICROSOFT_USERINFO_ENDPOINT, headers);

      // Parse response
      Map<String, Object> userInfo = objectMapper.readValue(response, Map.class);
      // Try different email fields in order of preference
      String email = (String) userInfo.get("mail");
      if (email != null && !email.trim().isEmpty()) {
        alerter.l7info("services.oauth.microsoft.email.fetch.success", email);
        return email;
      }

      // Fallback to userPrincipalName if mail is not available
      email = (String) userInfo.get("userPrincipalName");
      if (email != null && !email.trim().isEmpty()) {
        alerter.l7info("services.oauth.microsoft.email.fetch.success_upn", email);
        return email;
      }

      alerter.l7warn("services.oauth.microsoft.email.fetch.empty");
      // At this point the value is null or blank.
      return email;

    } catch (Exception e) {
      // Any failure, including parsing, yields null instead of an exception.
      alerter.warn("services.oauth.microsoft.email.fetch.failure", e);
      return null;
    }
  }

  /**
   * Parse Microsoft 365 token response
   *
   * @param json The JSON response from Microsoft
   * @return Microsoft365TokenResponse with parsed token information
   * @throws IOException If JSON parsing fails
   */
  private Microsoft365TokenResponse parseMicrosoftTokenResponse(String json) throws IOException {
    // The email is left null here, and exchangeAuthorizationCode adds it after a separate Graph
    // call.
    return parseMicrosoftTokenResponse(json, null);
  }

  /**
   * Parse Microsoft 365 token response with additional email information
   *
   * @param json The JSON response from Microsoft
   * @param email The user's email address
   * @return Microsoft365TokenResponse with parsed token information
   * @throws IOException If JSON parsing fails
   */
  private Microsoft365TokenResponse parseMicrosoftTokenResponse(String json, String email)
      throws IOException {
    Map<String, Object> tokenData = objectMapper.readValue(json, Map.class);
    String accessToken = (String) tokenData.get("access_token");
    String refreshToken = (String) tokenData.get("refresh_token");
    String tokenType = (String) tokenData.get("token_type");
    // expires_in is in seconds
    Integer expiresIn = (Integer) tokenData.get("expires_in");
    String scope = (String) tokenData.get("scope");
    Instant expiresAt = null;

    if (expiresIn != null) {
      // The expiry uses the local clock at parse time. For example, expires_in 3599 read at
      // 12:00:00 gives 12:59:59.
      expiresAt = Instant.now().plusSeconds(expiresIn);
    }

    return new Microsoft365TokenResponse(
        accessToken,
        refreshToken,
        tokenType,
        expiresIn,
        expiresAt,
        scope,
        email,
        null
    );
  }

  /**
   * Generate JWT assertion for certificate-based authentication
   *
   * @param clientId The OAuth client ID
   * @param audience The token endpoint URL
   * @param certificateVid The certificate VID to retrieve from certificate resolver
   * @return JWT assertion string
   * @throws Exception If certificate retrieval or JWT generation fails
   */
  private String generateJWTAssertion(String clientId, String audience, String certificateVid) throws Exception {

    // Get certificate information using certificate resolver with certificate VID
    CertificateInfo certificateInfo = (CertificateInfo) new RunAsClosure() {
      // The certificate lookup runs as the master system through RunAsClosure. The result is cast
      // to CertificateInfo by the caller.
      @Override
      public <T> T execute() throws Exception {
        return (T) Office365Utils.getCertificateInfo(gr, certificateVid);
      }
    }.runAsMasterSystem();

    // An unknown certificate ID stops the assertion before any key handling.
    if (certificateInfo == null) {
      throw new Microsoft365OAuthServiceException("Certificate not found for ID: " + certificateVid);
    }

    // Get certificate and private key
    Pair<PrivateKey, X509Certificate> certificatePair = CertificateUtils.getCertificateInfo(
        certificateInfo.getCertificateData(), certificateInfo.getPassword());
    PrivateKey privateKey = certificatePair.getOne();
    X509Certificate certificate = certificatePair.getTwo();
    // Both the key and the certificate are needed: the key signs, and the certificate provides the
    // x5t thumbprint.
    if (certificate == null || privateKey == null) {
      throw new Microsoft365OAuthServiceException("Invalid certificate or private key for ID: " + certificateVid);
    }

    // Create JWT header with certificate thumbprint
    String header = generateJWTHeader(certificate);
    // Create JWT payload
    String payload = generateJWTPayload(clientId, audience);
    // Both helpers already return base64url text, so these are joined as they are. The signing
    // input is "header.payload".
    String encodedHeader = header;
    String encodedPayload = payload;
    String unsignedJWT = encodedHeader + "." + encodedPayload;
    // Sign the JWT
    String signature = signJWT(unsignedJWT, privateKey);
    // This gives the compact form header.payload.signature.
    return unsignedJWT + "." + signature;
  }

  /**
   * Generate JWT header for certificate authentication
   */
  private String generateJWTHeader(X509Certificate certificate) throws Exception {
    // Convert certificate to DER format for hashing
    byte[] certificateBytes = certificate.getEncoded();

    // Generate SHA-1 thumbprint using MessageDigest
    MessageDigest md = MessageDigest.getInstance("SHA-1");
    // x5t is the SHA-1 hash of the DER-encoded certificate. Its 20 bytes become 27 base64url
    // characters without padding.
    byte[] thumbprint = md.digest(certificateBytes);

    // Convert thumbprint to base64url format without padding
    String base64urlThumbprint = Base64.getUrlEncoder().withoutPadding().encodeToString(thumbprint);

    // Create header JSON with x5t (X.509 certificate thumbprint)
    String header = "{"
        + "\"alg\":\"RS256\","
        + "\"typ\":\"JWT\","
        + "\"x5t\":\"" + base64urlThumbprint + "\""
        + "}";

    // JWT segments must be base64url without padding.
    return Base64.getUrlEncoder().withoutPadding().encodeToString(header.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Generate JWT payload for certificate authentication
   */
  private String generateJWTPayload(String clientId, String audience) throws Exception {
    long now = Instant.now().getEpochSecond();
    // The assertion is valid from now for 600 seconds. For example, now = 1000 gives nbf 1000 and
    // exp 1600.
    long exp = now + 600; // 10 minutes expiration

    // Generate a unique JWT ID (jti)
    String jti = UUID.randomUUID().toString();

    // iss and sub are both the client ID. The jti is a fresh UUID, so no two assertions are
    // identical.
    String payload = "{"
        + "\"aud\":\"" + audience + "\","
        + "\"iss\":\"" + clientId + "\","
        + "\"sub\":\"" + clientId + "\","
        + "\"jti\":\"" + jti + "\","
        + "\"nbf\":" + now + ","
        + "\"exp\":" + exp
        + "}";

    return Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Sign JWT using certificate private key
   */
  private String signJWT(String unsignedJWT, PrivateKey privateKey) throws Exception {

    // SHA256withRSA matches the RS256 declared in the header, so the key must be an RSA key.
    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initSign(privateKey);
    signature.update(unsignedJWT.getBytes(StandardCharsets.UTF_8));

    // The signature is as long as the RSA modulus. A 2048-bit key gives 256 bytes, which is 342
    // base64url characters.
    byte[] signatureBytes = signature.sign();
    return Base64.getUrlEncoder().withoutPadding().encodeToString(signatureBytes);
  }
}
