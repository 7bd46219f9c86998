package com.company.product.libs.vme.exception;

/**
 * The manager answered 401: the credentials were refused.
 */
public class AuthInvalidException extends HttpException {

    public AuthInvalidException(String message) {
        super(401, message);
    }
}
