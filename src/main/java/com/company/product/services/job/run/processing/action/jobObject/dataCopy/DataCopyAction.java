package com.company.product.services.job.run.processing.action.jobObject.dataCopy;

/**
 * Marks the job object action that copies the object's data. The runner takes the job object's
 * activity from it, records its copy figures on the step and tells it of its own failures.
 */
public interface DataCopyAction {
}
