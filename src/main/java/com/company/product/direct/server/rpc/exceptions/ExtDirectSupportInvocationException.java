package com.company.product.direct.server.rpc.exceptions;

/**
 * The method called through the router failed; the cause is its failure.
 */
public class ExtDirectSupportInvocationException extends Exception {

    public ExtDirectSupportInvocationException(String message) {
        super(message);
    }

    public ExtDirectSupportInvocationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExtDirectSupportInvocationException(Throwable cause) {
        super(cause);
    }
}
