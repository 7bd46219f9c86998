/*
 * Message-only LockServiceException subtype that callers can catch apart from its parent.
 */
package com.company.product.services.util.lock;

public class EditLockLostException extends LockServiceException {

    public EditLockLostException(String message) {
        super(message);
    }
}
