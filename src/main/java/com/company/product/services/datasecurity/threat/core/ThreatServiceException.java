/*
 * Service-layer exception that ThreatService uses to wrap any Throwable raised while gathering
 * threat data.
 */
package com.company.product.services.datasecurity.threat.core;

import com.company.product.services.core.service.GenericServiceException;

public class ThreatServiceException extends GenericServiceException {
    public ThreatServiceException(Throwable cause) {
        super(cause);
    }
}
