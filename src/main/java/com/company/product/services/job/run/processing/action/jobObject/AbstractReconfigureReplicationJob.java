package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Last action of a replica failback job object: makes the replication job that the replica
 * belongs to replicate from the failed back VM, so that replication goes on in the other direction.
 * Subclasses swap the source and target of the replication job object and rebuild its mappings.
 */
public abstract class AbstractReconfigureReplicationJob extends AbstractJobObjectAction implements SupportsMainJoRun {

    @Autowired
    protected JobOperationUtilityService jobOperationUtilityService;

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 1;
    }

    /**
     * Queues the removal of the replication driver state that the plugin keeps for the job
     * object; that state describes the old direction of replication and cannot be reused.
     */
    protected void cleanupCustomState(Job job, SourceObject sourceObject) {
        jobOperationUtilityService.cleanupCustomState(job, sourceObject);
    }
}
