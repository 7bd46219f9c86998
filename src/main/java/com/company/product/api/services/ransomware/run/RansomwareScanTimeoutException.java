package com.company.product.api.services.ransomware.run;

/**
 * Thrown when a ransomware scan session runs past its time limit.
 */
public class RansomwareScanTimeoutException extends Exception {

    public RansomwareScanTimeoutException() {
        super();
    }
}
