package com.company.product.api.services.job.summary;

/**
 * Summary of a job object: the item it reads and the item it writes.
 */
public interface JobObjectSummary {

    MappedItem getSource();

    MappedItem getTarget();
}
