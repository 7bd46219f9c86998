/*
 * Describes how starting a credentials reset turned out; static factories build the three failure
 * outcomes, while success results are set through the chained setters.
 */
package com.company.product.services.authentication.core.call;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class InitiateUserCredentialsResetResponse {

    /**
     * Sets result, reason and canDoLocal; nothing else is filled in.
     */
    public static InitiateUserCredentialsResetResponse failOther(String reason, boolean canDoLocal) {
        return new InitiateUserCredentialsResetResponse()
            .setResult(START_RESULT.FAIL_OTHER)
            .setReason(reason)
            .setCanDoLocal(canDoLocal);
    }

    /**
     * canDoLocal stays null here, unlike the other two factories.
     */
    public static InitiateUserCredentialsResetResponse failBlockedWait(String reason) {
        return new InitiateUserCredentialsResetResponse()
            .setResult(START_RESULT.FAIL_BLOCKED_WAIT)
            .setReason(reason);
    }

    /**
     * No reason is set, so it stays null.
     */
    public static InitiateUserCredentialsResetResponse failImpossible(boolean canDoLocal) {
        return new InitiateUserCredentialsResetResponse()
            .setResult(START_RESULT.FAIL_IMPOSSIBLE)
            .setCanDoLocal(canDoLocal);
    }

    /**
     * Boxed, so it can stay null when a factory leaves it unset.
     */
    private Boolean canDoLocal;
    private START_RESULT result;
    private String reason;

    /**
     * Only the FAIL_ values have factories; OK_EMAIL and OK_LOCAL must be set through setResult.
     */
    public enum START_RESULT {
        FAIL_IMPOSSIBLE, FAIL_OTHER, FAIL_BLOCKED_WAIT, OK_EMAIL, OK_LOCAL
    }

}
