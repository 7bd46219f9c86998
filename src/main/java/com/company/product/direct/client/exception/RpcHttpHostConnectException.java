package com.company.product.direct.client.exception;

/**
 * The host of a remote call refused the connection or could not be reached.
 */
public class RpcHttpHostConnectException extends RuntimeException {

    public RpcHttpHostConnectException(String message) {
        super(message);
    }

    public RpcHttpHostConnectException(String message, Throwable cause) {
        super(message, cause);
    }

    public RpcHttpHostConnectException(Throwable cause) {
        super(cause);
    }
}
