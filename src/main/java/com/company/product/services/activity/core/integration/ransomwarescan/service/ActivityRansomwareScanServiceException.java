/*
 * Checked exception that the scan service uses to carry any underlying Throwable as its cause.
 */
package com.company.product.services.activity.core.integration.ransomwarescan.service;

public class ActivityRansomwareScanServiceException extends Exception {

    public ActivityRansomwareScanServiceException(Throwable cause) {
        super(cause);
    }
}
