/*
 * Request to start a credentials reset for the user matched by searchString, choosing
 * email-then-file or file-only delivery.
 */
package com.company.product.services.authentication.core.call;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class InitiateUserCredentialsResetRequest {
    private RESET_TYPE resetType;
    private String callerIdentifier;
    private String searchString;

    public enum RESET_TYPE {
        EMAIL_THEN_FILE, FILE_ONLY
    }

    /**
     * A null resetType gives false, since equals is called on the constant.
     */
    public boolean isResetViaEmail() {
        return RESET_TYPE.EMAIL_THEN_FILE.equals(resetType);
    }
}
