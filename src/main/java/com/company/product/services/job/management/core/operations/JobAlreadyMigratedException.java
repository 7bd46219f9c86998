/*
 * Signals that a job already uses schedule retention, naming the job id.
 */
package com.company.product.services.job.management.core.operations;

public class JobAlreadyMigratedException extends IllegalStateException{

    public JobAlreadyMigratedException(final Long jobId) {
        super("Job " + jobId + " already uses schedule retention");
    }

}
