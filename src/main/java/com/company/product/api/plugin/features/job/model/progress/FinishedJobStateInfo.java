package com.company.product.api.plugin.features.job.model.progress;

/**
 * The last report of a job, sent when it has ended.
 */
public interface FinishedJobStateInfo extends JobStateInfo {
}
