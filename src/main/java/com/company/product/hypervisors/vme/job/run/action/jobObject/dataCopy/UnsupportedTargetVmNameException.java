/*
 * Job-action exception whose single name argument becomes its message, passed upward together with
 * a false flag.
 */
package com.company.product.hypervisors.vme.job.run.action.jobObject.dataCopy;

import com.company.product.services.job.run.jobRunner.exception.JobActionException;

public class UnsupportedTargetVmNameException extends JobActionException {

    public UnsupportedTargetVmNameException(final String name) {
        super(name, false);
    }
}
