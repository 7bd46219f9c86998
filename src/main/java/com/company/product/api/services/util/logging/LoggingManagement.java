package com.company.product.api.services.util.logging;

import com.company.product.api.constants.ApiConstants;

/**
 * Remote API of logging.
 */
public interface LoggingManagement {

    void logJs(String message, ApiConstants.LOGGING_SEVERITY severity) throws LoggingManagementException;
}
