package com.company.product.direct.client.exception;

/**
 * A remote call could not connect within its timeout.
 */
public class RpcConnectTimeoutException extends RuntimeException {

    public RpcConnectTimeoutException(String message) {
        super(message);
    }

    public RpcConnectTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }

    public RpcConnectTimeoutException(Throwable cause) {
        super(cause);
    }
}
