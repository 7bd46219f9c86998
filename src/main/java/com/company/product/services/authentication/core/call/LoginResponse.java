/*
 * Carries the outcome of a login attempt as one RESULT value plus optional details, built only
 * through static factories since the constructor is private. Success and the two-factor step carry
 * the first-time flag, the product-configured flag and the user info with a null reason; every
 * failure factory carries only a reason and leaves those three fields null. Fields are final and
 * exposed through generated getters, so an instance cannot change after creation.
 */
package com.company.product.services.authentication.core.call;

import com.company.product.services.authentication.core.model.UserInfo;

import lombok.Getter;

@Getter
public class LoginResponse {
    private final RESULT result;
    private final String reason;
    /**
     * Boxed so that failures can hold null here and in productConfigured; read them only when the
     * result is OK or LOGIN_2FA.
     */
    private final Boolean firstTime;
    private final Boolean productConfigured;
    private final UserInfo userInfo;

    private LoginResponse(RESULT result, String reason, Boolean firstTime, Boolean productConfigured, UserInfo ui) {
        this.reason = reason;
        this.firstTime = firstTime;
        this.result = result;
        this.productConfigured = productConfigured;
        this.userInfo = ui;
    }

    /**
     * Factory arguments run firstTime, user info, productConfigured, while the constructor takes
     * productConfigured before the user info; keep that order in mind when adding factories.
     */
    public static LoginResponse success(boolean firstTime, UserInfo ui, boolean productConfigured) {
        return new LoginResponse(RESULT.OK, null, firstTime, productConfigured, ui);
    }

    public static LoginResponse failOther(String reason) {
        return new LoginResponse(RESULT.FAIL_OTHER, reason, null, null, null);
    }

    public static LoginResponse failTenantDisabled(String reason) {
        return new LoginResponse(RESULT.FAIL_TENANT_DISABLED, reason, null, null, null);
    }

    public static LoginResponse failUserDisabled(String reason) {
        return new LoginResponse(RESULT.FAIL_USER_DISABLED, reason, null, null, null);
    }

    public static LoginResponse failNotConfigured(String reason) {
        return new LoginResponse(RESULT.FAIL_NOT_CONFIGURED, reason, null, null, null);
    }

    public static LoginResponse failBlockedWait(String reason) {
        return new LoginResponse(RESULT.FAIL_BLOCKED_WAIT, reason, null, null, null);
    }

    public static LoginResponse failUserNotBelongToGroup(String reason) {
        return new LoginResponse(RESULT.FAIL_USER_NOT_BELONG_TO_ALLOWED_GROUP, reason, null, null, null);
    }

    public static LoginResponse failDomainIncorrect(String reason) {
        return new LoginResponse(RESULT.FAIL_DOMAIN_INCORRECT, reason, null, null, null);
    }

    public static LoginResponse failDomainNotReachable(String reason) {
        return new LoginResponse(RESULT.FAIL_DOMAIN_NOT_REACHABLE, reason, null, null, null);
    }

    public static LoginResponse fail2fa(String reason) {
        return new LoginResponse(RESULT.FAIL_2FA, reason, null, null, null);
    }

    /**
     * Same payload as success, but the result marks that a second factor is still required, so
     * isSuccess returns false for it.
     */
    public static LoginResponse login2fa(boolean firstTime, UserInfo ui, boolean productConfigured) {
        return new LoginResponse(RESULT.LOGIN_2FA, null, firstTime, productConfigured, ui);
    }

    public static LoginResponse failEmailUsed(String reason) {
        return new LoginResponse(RESULT.FAIL_EMAIL_NOT_UNIQUE, reason, null, null, null);
    }

    public static LoginResponse failRemoteTenantLogin(String reason) {
        return new LoginResponse(RESULT.FAIL_NOT_ALLOW_REMOTE_TENANT, reason, null, null, null);
    }

    /**
     * True only for OK; LOGIN_2FA and every FAIL_ value give false.
     */
    public boolean isSuccess() {
        return RESULT.OK.equals(result);
    }

    public enum RESULT {
        OK,
        FAIL_TENANT_DISABLED,
        FAIL_USER_DISABLED,
        FAIL_BLOCKED_WAIT,
        FAIL_OTHER,
        FAIL_NOT_CONFIGURED,
        FAIL_DOMAIN_INCORRECT,
        FAIL_DOMAIN_NOT_REACHABLE,
        FAIL_USER_NOT_BELONG_TO_ALLOWED_GROUP,
        LOGIN_2FA,
        FAIL_2FA,
        FAIL_EMAIL_NOT_UNIQUE,
        FAIL_NOT_ALLOW_REMOTE_TENANT
    }
}
