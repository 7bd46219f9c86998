/*
 * Tells the job engine which steps a VME job goes through. getLogicalSteps resolves the source's
 * inventory type from its vid and then switches on the job type, so only backup jobs get a list of
 * run steps. The pre-job and post-job process lists are fixed and are the same for every job type
 * passed in. Each list is built fresh by CollectionUtils.arl in a set order.
 */
package com.company.product.hypervisors.vme.job.executionStep.integration;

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
public class VmeJobExecutionStepIntegration implements JobExecutionStepIntegration {

    @Override
    public List<LogicalStep.STEP> getLogicalSteps(
            final Job.TYPE jobType,
            final String sourceVid) {
        // The type is resolved before the switch, so the inventory lookup runs for every job type,
        // not only backup.
        final HasTypeId type =
                InventoryTypeService.getTypeInfoFromVid(sourceVid).getType();

        switch (jobType) {
            case BACKUP:
                return getBackupLogicalSteps(type);
            // Every job type other than BACKUP gets null rather than an empty list, so callers
            // have to check for null.
            default:
                // type not supported by Vme
                return null;
        }
    }

    /**
     * The list is the same whatever the type: init, wait for a transporter, allocate bandwidth,
     * transfer data, apply retention, then complete.
     */
    private List<LogicalStep.STEP> getBackupLogicalSteps(final HasTypeId type) {
        return CollectionUtils.arl(LogicalStep.STEP.INIT,
                LogicalStep.STEP.WAIT_FOR_TRANSPORTER,
                LogicalStep.STEP.BANDWIDTH_ALLOCATION,
                LogicalStep.STEP.DATA_TRANSFER,
                LogicalStep.STEP.APPLY_RETENTION_POLICY,
                LogicalStep.STEP.COMPLETE
        );
    }

    @Override
    public List<JobProcessLogicalStep.STEP> getPreJobProcessLogicalSteps(final Job.TYPE jobType) {
        // jobType is not read, so every job type gets these nine steps in this order, starting
        // with the pre-lock step.
        return CollectionUtils.arl(
                JobProcessLogicalStep.STEP.PRE_LOCK_JOB,
                JobProcessLogicalStep.STEP.CREATE_JOB_EXECUTION_STEPS,
                JobProcessLogicalStep.STEP.PRE_REFRESH_STORAGES,
                JobProcessLogicalStep.STEP.PRE_QUEUE_JOB_OBJECTS,
                JobProcessLogicalStep.STEP.PRE_DETECT_JOB_STATE,
                JobProcessLogicalStep.STEP.RUN_PRE_JOB_SCRIPTS,
                JobProcessLogicalStep.STEP.INVENTORY_REFRESH,
                JobProcessLogicalStep.STEP.REFRESH_INACCESSIBLE_TRANSPORTERS,
                JobProcessLogicalStep.STEP.CREATE_PLUGIN_SERVICES
        );
    }

    @Override
    public List<JobProcessLogicalStep.STEP> getPostJobProcessLogicalSteps(final Job.TYPE jobType) {
        // jobType is not read here either. The post-lock step comes after the report and
        // infrastructure steps, and only the save and merge slot steps follow it.
        return CollectionUtils.arl(
                JobProcessLogicalStep.STEP.APPLY_CHANGE_TRACKING,
                JobProcessLogicalStep.STEP.POST_QUEUE_JOB_OBJECTS,
                JobProcessLogicalStep.STEP.RUN_POST_JOB_SCRIPTS,
                JobProcessLogicalStep.STEP.POST_REFRESH_STORAGES,
                JobProcessLogicalStep.STEP.POST_DETECT_JOB_STATE,
                JobProcessLogicalStep.STEP.SEND_JOB_REPORT,
                JobProcessLogicalStep.STEP.RUN_INFRASTRUCTURE_CHANGE_TOLERANCE,
                JobProcessLogicalStep.STEP.POST_LOCK_JOB,
                JobProcessLogicalStep.STEP.APPLY_SAVE_SLOT,
                JobProcessLogicalStep.STEP.APPLY_JOB_MERGE_SLOT
        );
    }
}
