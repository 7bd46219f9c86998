package com.company.product.libs.vme.exception;

/**
 * The VME manager did not answer in time.
 */
public class VmeConnectionTimeoutException extends Exception {

    public VmeConnectionTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
