/*
 * Service-layer exception for ransomware exclusion items that is built only from a wrapped cause.
 */
package com.company.product.services.ransomware.exclusionitems;

import com.company.product.services.core.service.GenericServiceException;

public class RansomwareExclusionItemServiceException extends GenericServiceException {

    public RansomwareExclusionItemServiceException(Throwable t) {
        super(t);
    }

}
