/*
 * Wraps any cause throwable as a generic service exception for ransomware scan runs.
 */
package com.company.product.services.ransomware.run.core;

import com.company.product.services.core.service.GenericServiceException;

public class RansomwareScanRunException extends GenericServiceException {

    public RansomwareScanRunException(Throwable cause) {
        super(cause);
    }
}
