package com.company.product.services.util.operation.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * An operation was registered on an object that another running operation already holds.
 */
public class DuplicateOperationException extends GenericServiceException {

    public DuplicateOperationException(String message) {
        super(message);
    }
}
