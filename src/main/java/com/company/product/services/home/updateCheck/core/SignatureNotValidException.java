package com.company.product.services.home.updateCheck.core;

/**
 * The update information does not carry a valid signature of the product's maker.
 */
public class SignatureNotValidException extends UpdateCheckServiceException {

    public SignatureNotValidException(String message) {
        super(message);
    }
}
