/*
 * ScanServerServiceException subtype that carries only a message, so callers can catch it
 * separately.
 */
package com.company.product.services.ransomware.scanserver.core;

public class NoScanServerAvailableException extends ScanServerServiceException {
    public NoScanServerAvailableException(String message) {
        super(message);
    }
}
