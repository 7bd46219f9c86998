package com.company.product.services.multitenancy.core.call;

import lombok.Getter;

/**
 * Result of authenticating a user for a tenant. The result names match LoginResponse.RESULT, so
 * the login reply can be converted by name.
 */
@Getter
public class CheckUserAuthenticationResponse {

    public enum RESULT {
        OK, SUCCESS_AUTHORIZATION, SUCCESS_GET_CERTIFICATE,
        TENANT_DISABLED, TENANT_DELETED, INCOMPATIBLE,
        CONNECTION_TIMEOUT,
        OTHERS, AUTHENTICATION_FAILED
    }

    private final RESULT result;
    private final String reason;
    private Long tenantId;
    private String tenantUuid;
    private Long userId;
    private String email;

    private CheckUserAuthenticationResponse(RESULT result, String reason) {
        this.result = result;
        this.reason = reason;
    }

    public CheckUserAuthenticationResponse(RESULT result, String reason, Long tenantId, String tenantUuid, Long userId, String email) {
        this(result, reason);
        this.tenantId = tenantId;
        this.tenantUuid = tenantUuid;
        this.userId = userId;
        this.email = email;
    }

    public static CheckUserAuthenticationResponse successAuthorization(Long tenantId, String tenantUuid, Long userId, String email) {
        CheckUserAuthenticationResponse response = new CheckUserAuthenticationResponse(RESULT.SUCCESS_AUTHORIZATION, null);
        response.tenantId = tenantId;
        response.tenantUuid = tenantUuid;
        response.userId = userId;
        response.email = email;
        return response;
    }

    public static CheckUserAuthenticationResponse fail(RESULT result) {
        return new CheckUserAuthenticationResponse(result, null);
    }

    public static CheckUserAuthenticationResponse failOthers(String reason) {
        return new CheckUserAuthenticationResponse(RESULT.OTHERS, reason);
    }

    /**
     * Refused because too many attempts failed; the reason tells how long to wait.
     */
    public static CheckUserAuthenticationResponse failBlockedWait(String reason) {
        return new CheckUserAuthenticationResponse(RESULT.AUTHENTICATION_FAILED, reason);
    }

    /**
     * Only OK and SUCCESS_AUTHORIZATION count as success.
     */
    public boolean isOK() {
        return RESULT.OK == result || RESULT.SUCCESS_AUTHORIZATION == result;
    }
}
