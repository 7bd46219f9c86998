package com.company.product.services.job.run.processing.action.jobObject.scriptExecution;

/**
 * The guest service that scripts run through is missing or not configured for use.
 */
public class ServiceConfigurationException extends Exception {

    public ServiceConfigurationException(String message) {
        super(message);
    }
}
