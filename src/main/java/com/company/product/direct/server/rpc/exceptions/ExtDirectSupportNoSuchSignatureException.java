package com.company.product.direct.server.rpc.exceptions;

/**
 * No method of the action takes the arguments of the call.
 */
public class ExtDirectSupportNoSuchSignatureException extends Exception {

    public ExtDirectSupportNoSuchSignatureException(String message) {
        super(message);
    }

    public ExtDirectSupportNoSuchSignatureException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExtDirectSupportNoSuchSignatureException(Throwable cause) {
        super(cause);
    }
}
