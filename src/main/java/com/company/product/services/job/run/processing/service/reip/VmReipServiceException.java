package com.company.product.services.job.run.processing.service.reip;

/**
 * A failure while changing the IP configuration of a recovered VM.
 */
public class VmReipServiceException extends Exception {

    public VmReipServiceException(String message) {
        super(message);
    }
}
