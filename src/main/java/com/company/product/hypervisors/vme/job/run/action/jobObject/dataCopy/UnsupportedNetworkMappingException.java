/*
 * Exception for a data-copy job action, built from a message, with false passed as the base
 * class's second argument.
 */
package com.company.product.hypervisors.vme.job.run.action.jobObject.dataCopy;

import com.company.product.services.job.run.jobRunner.exception.JobActionException;

public class UnsupportedNetworkMappingException extends JobActionException {

    public UnsupportedNetworkMappingException(final String message) {
        super(message, false);
    }
}
