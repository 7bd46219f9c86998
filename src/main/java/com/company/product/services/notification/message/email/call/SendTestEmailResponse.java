/*
 * Reports the outcome of a test email send: the no-argument constructor marks success, the REASON
 * constructor marks failure with its cause, and Lombok generates getters plus setters that return
 * this for chaining.
 */
package com.company.product.services.notification.message.email.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SendTestEmailResponse {

    private boolean success;
    private REASON errorText;
    private String errorCode;
    private int httpStatus;

    public SendTestEmailResponse() {
        this.success = true;
    }

    public SendTestEmailResponse(REASON errorText) {
        this.success = false;
        this.errorText = errorText;
    }

    public enum REASON {
        SERVER_PORT_INCORRECT,
        CREDENTIAL_INCORRECT,
        PERMISSION_DENIED,
        M365_ACCOUNT_ISSUE,
        M365_AUTHORIZATION_INVALID,
        M365_THROTTLED,
        M365_UNEXPECTED,
        OTHER
    }
}
