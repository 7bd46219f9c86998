package com.company.product.services.indexing.core;

import com.company.product.services.core.service.GenericServiceException;

public class FileIndexingServiceException extends GenericServiceException {

    public FileIndexingServiceException(String message) {
        super(message);
    }

    public FileIndexingServiceException(Throwable cause) {
        super(cause);
    }
}
