/*
 * Gives the job framework Oracle RMAN's step lists: logical steps for a job's execution, and
 * ordered process steps that run before and after it. Only BACKUP jobs get logical steps, and
 * every other type gets null. The pre-job and post-job lists do not depend on the job type,
 * because that argument is never read.
 */
package com.company.product.hypervisors.oraclerman.job.executionStep.integration;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.integration.JobExecutionStepIntegration;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.jobExecution.model.JobProcessLogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Job execution step integration layer for Oracle RMAN
 */
@Service
public class OracleRmanJobExecutionStepIntegration implements JobExecutionStepIntegration {

    @Override
    public List<LogicalStep.STEP> getLogicalSteps(Job.TYPE type, String sourceVid) {
            // Only BACKUP is handled. Any other type falls through to null, and a null type throws
            // NullPointerException here.
            switch (type) {
                // Supported Jobs
                case BACKUP:
                    // The type is resolved from the source vid, but getBackupLogicalSteps ignores
                    // it, so every backup source gets the same steps.
                    HasTypeId hasTypeId = InventoryTypeService.getTypeInfoFromVid(sourceVid).getType();
                    return getBackupLogicalSteps(hasTypeId);
            }

        // Callers must handle null rather than an empty list for unsupported job types.
        return null;
    }

    /**
     * Get Backup logical steps
     * @param type type of Backup
     * @return Backup logical steps
     */
    private List<LogicalStep.STEP> getBackupLogicalSteps(HasTypeId type) {
        return CollectionUtils.arl(LogicalStep.STEP.INIT, LogicalStep.STEP.DATA_TRANSFER, LogicalStep.STEP.COMPLETE);
    }

    @Override
    public List<JobProcessLogicalStep.STEP> getPreJobProcessLogicalSteps(Job.TYPE type) {
        // The job is locked and its execution steps created before state detection and pre-job
        // scripts, and the inventory refresh runs last.
        return CollectionUtils.arl(JobProcessLogicalStep.STEP.PRE_LOCK_JOB, JobProcessLogicalStep.STEP.CREATE_JOB_EXECUTION_STEPS,
                JobProcessLogicalStep.STEP.PRE_DETECT_JOB_STATE, JobProcessLogicalStep.STEP.RUN_PRE_JOB_SCRIPTS, JobProcessLogicalStep.STEP.INVENTORY_REFRESH);
    }

    @Override
    public List<JobProcessLogicalStep.STEP> getPostJobProcessLogicalSteps(Job.TYPE type) {
        // Post-job scripts and state detection come first, then the report and tolerance check,
        // then unlocking, followed by the save and merge slots.
        return CollectionUtils.arl(JobProcessLogicalStep.STEP.RUN_POST_JOB_SCRIPTS, JobProcessLogicalStep.STEP.POST_DETECT_JOB_STATE, JobProcessLogicalStep.STEP.SEND_JOB_REPORT, JobProcessLogicalStep.STEP.RUN_INFRASTRUCTURE_CHANGE_TOLERANCE,
                JobProcessLogicalStep.STEP.POST_LOCK_JOB, JobProcessLogicalStep.STEP.APPLY_SAVE_SLOT, JobProcessLogicalStep.STEP.APPLY_JOB_MERGE_SLOT);
    }

}
