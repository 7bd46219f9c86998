package com.company.product.libs.vme.exception;

/**
 * The manager answered 404: the object does not exist.
 */
public class VmeNotFoundException extends HttpException {

    public VmeNotFoundException(String message) {
        super(404, message);
    }
}
