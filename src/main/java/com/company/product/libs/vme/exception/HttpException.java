package com.company.product.libs.vme.exception;

import lombok.Getter;

/**
 * The VME manager answered an HTTP error.
 */
@Getter
public class HttpException extends Exception {

    private final int responseCode;

    public HttpException(int responseCode, String message) {
        super(message);
        this.responseCode = responseCode;
    }
}
