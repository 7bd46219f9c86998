package com.company.product.services.backup.core.call;

import com.company.product.services.backup.discovery.REPOSITORY_RESULT;

/**
 * Follows the per-savepoint outcomes of a bulk retention run on the physical repositories, so that
 * a failure that repeats across backup objects of one repository can be escalated.
 */
public interface SavepointRetentionEscalationTracker {

    /**
     * Records a rejection of a savepoint on a physical repository; returns true when the failure
     * is to be escalated.
     */
    boolean recordFailure(Long physicalRepositoryId, REPOSITORY_RESULT result, Long backupObjectId, Long savepointId);

    /**
     * Records that the savepoint was written on the physical repository.
     */
    void recordSuccess(Long physicalRepositoryId, Long backupObjectId, Long savepointId);
}
