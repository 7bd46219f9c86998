package com.company.product.api.services.ransomware.exclusionitems;

/**
 * Thrown by {@link RansomwareExclusionItemManagement} when an operation fails.
 */
public class RansomwareExclusionItemException extends Exception {

    public RansomwareExclusionItemException(Throwable cause) {
        super(cause);
    }
}
