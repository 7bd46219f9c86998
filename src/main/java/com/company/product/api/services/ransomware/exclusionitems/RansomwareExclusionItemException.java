package com.company.product.api.services.ransomware.exclusionitems;

public class RansomwareExclusionItemException extends Exception {

    private static final long serialVersionUID = 1L;

    public RansomwareExclusionItemException(final Throwable cause) {
        super(cause);
    }
}
