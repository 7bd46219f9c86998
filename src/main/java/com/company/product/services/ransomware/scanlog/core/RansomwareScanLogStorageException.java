/*
 * Checked exception for failures in scan log storage, built from a message with or without an
 * underlying cause.
 */
package com.company.product.services.ransomware.scanlog.core;

public class RansomwareScanLogStorageException extends Exception {

    private static final long serialVersionUID = -3980130440482809037L;

    public RansomwareScanLogStorageException(String message) {
        super(message);
    }
    
    public RansomwareScanLogStorageException(String message, Throwable cause) {
        super(message, cause);
    }
    
}
