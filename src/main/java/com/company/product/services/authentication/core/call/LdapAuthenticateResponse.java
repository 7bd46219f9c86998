package com.company.product.services.authentication.core.call;

import com.company.product.services.authentication.core.ldap.dto.LdapConnection;

import lombok.Getter;

/**
 * The outcome of binding to a directory: the open connection, or why it failed.
 */
@Getter
public class LdapAuthenticateResponse {

    public enum RESULT {
        SUCCESS,
        DC_NOT_REACHABLE,
        INVALID_USERNAME_OR_PASSWORD,
        OTHER
    }

    private final RESULT result;
    private final LdapConnection connection;
    private final String reason;

    private LdapAuthenticateResponse(RESULT result, LdapConnection connection, String reason) {
        this.result = result;
        this.connection = connection;
        this.reason = reason;
    }

    public static LdapAuthenticateResponse success(LdapConnection connection) {
        return new LdapAuthenticateResponse(RESULT.SUCCESS, connection, null);
    }

    public static LdapAuthenticateResponse failDcNotReachable(String reason) {
        return new LdapAuthenticateResponse(RESULT.DC_NOT_REACHABLE, null, reason);
    }

    public static LdapAuthenticateResponse failInvalidUsernameOrPassword(String reason) {
        return new LdapAuthenticateResponse(RESULT.INVALID_USERNAME_OR_PASSWORD, null, reason);
    }

    public static LdapAuthenticateResponse failOther(String reason) {
        return new LdapAuthenticateResponse(RESULT.OTHER, null, reason);
    }

    public boolean isSuccess() {
        return RESULT.SUCCESS == result;
    }
}
