package com.company.product.api.services.job.summary;

import org.joda.time.DateTime;

/**
 * The source or target item of a job object as a job run report reads it.
 */
public interface MappedItem {

    String getVid();

    String getName();

    String getSubType();

    int getSavepointCount();

    DateTime getLastSavepointTimestamp();

    String getLocalizedLastSavepointBackupType();
}
