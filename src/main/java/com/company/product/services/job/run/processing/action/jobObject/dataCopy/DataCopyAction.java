package com.company.product.services.job.run.processing.action.jobObject.dataCopy;

import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;

/**
 * Marks the job object action that copies the object's data. The runner takes the job object's
 * activity from it, records its copy figures on the step and tells it of its own failures. A data
 * copy runs in the main run and finishes in the post run.
 */
public interface DataCopyAction extends SupportsMainJoRun, SupportsPostJoRun {
}
