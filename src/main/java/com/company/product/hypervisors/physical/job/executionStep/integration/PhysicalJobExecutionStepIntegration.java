/*
 * Tells the job engine which logical steps a physical-machine job goes through. Backup jobs get a
 * fixed per-object step sequence; every other job type gets null from getLogicalSteps. The pre-job
 * and post-job process steps are the same lists for every job type. Each call returns a newly
 * built list.
 */
package com.company.product.hypervisors.physical.job.executionStep.integration;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.integration.JobExecutionStepIntegration;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.jobExecution.model.JobProcessLogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class PhysicalJobExecutionStepIntegration implements JobExecutionStepIntegration {
    @Override
    public List<LogicalStep.STEP> getLogicalSteps(Job.TYPE type, String sourceVid) {
        // Only BACKUP has logical steps here; callers must handle null for any other job type.
        switch (type) {
            case BACKUP:
                // The source vid is parsed to find the object type before the backup step list is
                // built, so sourceVid must be a vid that InventoryTypeService can decode.
                HasTypeId hasTypeId = InventoryTypeService.getTypeInfoFromVid(sourceVid).getType();
                return getBackupLogicalSteps(hasTypeId);
            default: {
                return null;
            }
        }
    }

    private List<LogicalStep.STEP> getBackupLogicalSteps(HasTypeId type) {
        // The order of the list is the order the steps are reported in: initialisation, waiting
        // for a transporter, bandwidth allocation, data transfer, retention, then Exchange and SQL
        // Server log truncation before completion.
        return CollectionUtils.arl(LogicalStep.STEP.INIT,
                LogicalStep.STEP.WAIT_FOR_TRANSPORTER,
                LogicalStep.STEP.BANDWIDTH_ALLOCATION,
                LogicalStep.STEP.DATA_TRANSFER,
                LogicalStep.STEP.APPLY_RETENTION_POLICY,
                LogicalStep.STEP.EXCHANGE_LOGS_TRUNCATION,
                LogicalStep.STEP.SQL_SERVER_LOGS_TRUNCATION,
                LogicalStep.STEP.COMPLETE);
    }

    @Override
    public List<JobProcessLogicalStep.STEP> getPreJobProcessLogicalSteps(Job.TYPE type) {
        // Pre-job steps run from locking the job through step creation, queueing, state detection,
        // scripts, storage and inventory refresh to plugin service creation; the job type argument
        // does not change the list.
        return CollectionUtils.arl(JobProcessLogicalStep.STEP.PRE_LOCK_JOB,
                                   JobProcessLogicalStep.STEP.CREATE_JOB_EXECUTION_STEPS,
                                   JobProcessLogicalStep.STEP.PRE_QUEUE_JOB_OBJECTS,
                                   JobProcessLogicalStep.STEP.PRE_DETECT_JOB_STATE,
                                   JobProcessLogicalStep.STEP.RUN_PRE_JOB_SCRIPTS,
                                   JobProcessLogicalStep.STEP.PRE_REFRESH_STORAGES,
                                   JobProcessLogicalStep.STEP.INVENTORY_REFRESH,
                                   JobProcessLogicalStep.STEP.CREATE_PLUGIN_SERVICES);
    }

    @Override
    public List<JobProcessLogicalStep.STEP> getPostJobProcessLogicalSteps(Job.TYPE type) {
        // Post-job steps end with unlocking the job and the save and merge slot steps; like the
        // pre-job list, it is the same for every job type.
        return CollectionUtils.arl(JobProcessLogicalStep.STEP.APPLY_CHANGE_TRACKING,
                                   JobProcessLogicalStep.STEP.POST_QUEUE_JOB_OBJECTS,
                                   JobProcessLogicalStep.STEP.RUN_POST_JOB_SCRIPTS,
                                   JobProcessLogicalStep.STEP.POST_REFRESH_STORAGES,
                                   JobProcessLogicalStep.STEP.POST_DETECT_JOB_STATE,
                                   JobProcessLogicalStep.STEP.SEND_JOB_REPORT,
                                   JobProcessLogicalStep.STEP.RUN_INFRASTRUCTURE_CHANGE_TOLERANCE,
                                   JobProcessLogicalStep.STEP.POST_LOCK_JOB,
                                   JobProcessLogicalStep.STEP.APPLY_SAVE_SLOT,
                                   JobProcessLogicalStep.STEP.APPLY_JOB_MERGE_SLOT);
    }
}
