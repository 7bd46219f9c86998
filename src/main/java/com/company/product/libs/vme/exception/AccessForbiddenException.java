package com.company.product.libs.vme.exception;

/**
 * The manager answered 403: the user lacks a permission.
 */
public class AccessForbiddenException extends HttpException {

    public AccessForbiddenException(String message) {
        super(403, message);
    }
}
