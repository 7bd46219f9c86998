/*
 * Gives the Proxmox job engine its ordered step lists: the logical steps for a job run, plus the
 * job-level steps before and after it. Backup and replication are the only job types with lists.
 * Each public method switches on the job type and returns a new list from CollectionUtils.arl, or
 * null for any other type. The list order is the declared order of the steps, so reordering
 * entries changes the sequence handed back to callers.
 */
package com.company.product.hypervisors.proxmox.job.executionStep.integration;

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
public class ProxmoxJobExecutionStepIntegration implements JobExecutionStepIntegration
{
    @Override
    public List<LogicalStep.STEP> getLogicalSteps(final Job.TYPE type, final String sourceVid)
    {
        // The source VID's type is resolved before the switch, so this lookup runs for every job
        // type, including those that end up returning null.
        final HasTypeId hasTypeId = InventoryTypeService.getTypeInfoFromVid(sourceVid).getType();
        // A null type makes this switch throw NullPointerException. Any type other than BACKUP and
        // REPLICATION falls to default and gets null, not an empty list, so callers must check for
        // null.
        switch(type)
        {
            case BACKUP:
                return getBackupLogicalSteps(hasTypeId);
            case REPLICATION:
                return getReplicationLogicalSteps(hasTypeId);
            default:
                return null;
        }
    }

    private List<LogicalStep.STEP> getBackupLogicalSteps(final HasTypeId type)
    {
        // A backup run initialises, waits for a transporter, allocates bandwidth, removes old
        // snapshots, transfers data, truncates two kinds of application logs, applies retention,
        // verifies the VM and completes.
        return CollectionUtils.arl(
                LogicalStep.STEP.INIT,
                LogicalStep.STEP.WAIT_FOR_TRANSPORTER,
                LogicalStep.STEP.BANDWIDTH_ALLOCATION,
                LogicalStep.STEP.REMOVING_OLD_SNAPSHOTS,
                LogicalStep.STEP.DATA_TRANSFER,
                LogicalStep.STEP.EXCHANGE_LOGS_TRUNCATION,
                LogicalStep.STEP.SQL_SERVER_LOGS_TRUNCATION,
                LogicalStep.STEP.APPLY_RETENTION_POLICY,
                LogicalStep.STEP.VM_VERIFICATION,
                LogicalStep.STEP.COMPLETE);
    }

    private List<LogicalStep.STEP> getReplicationLogicalSteps(final HasTypeId type)
    {
        // Replication uses the same ten steps in the same order as backup, but as a separate list,
        // so an edit to one list does not carry over to the other.
        return CollectionUtils.arl(
                LogicalStep.STEP.INIT,
                LogicalStep.STEP.WAIT_FOR_TRANSPORTER,
                LogicalStep.STEP.BANDWIDTH_ALLOCATION,
                LogicalStep.STEP.REMOVING_OLD_SNAPSHOTS,
                LogicalStep.STEP.DATA_TRANSFER,
                LogicalStep.STEP.EXCHANGE_LOGS_TRUNCATION,
                LogicalStep.STEP.SQL_SERVER_LOGS_TRUNCATION,
                LogicalStep.STEP.APPLY_RETENTION_POLICY,
                LogicalStep.STEP.VM_VERIFICATION,
                LogicalStep.STEP.COMPLETE);
    }

    @Override
    public List<JobProcessLogicalStep.STEP> getPreJobProcessLogicalSteps(final Job.TYPE type)
    {
        switch(type)
        {
            case BACKUP:
                return getPreJobProcessBackupLogicalSteps();
            case REPLICATION:
                return getPreJobProcessReplicationLogicalSteps();
            default:
                return null;
        }
    }

    private List<JobProcessLogicalStep.STEP> getPreJobProcessBackupLogicalSteps()
    {
        // Backup locks the job and creates execution steps first, then queues objects, detects job
        // state and runs pre-job scripts before it refreshes storages and inventory.
        return CollectionUtils.arl(
                JobProcessLogicalStep.STEP.PRE_LOCK_JOB,
                JobProcessLogicalStep.STEP.CREATE_JOB_EXECUTION_STEPS,
                JobProcessLogicalStep.STEP.PRE_QUEUE_JOB_OBJECTS,
                JobProcessLogicalStep.STEP.PRE_DETECT_JOB_STATE,
                JobProcessLogicalStep.STEP.RUN_PRE_JOB_SCRIPTS,
                JobProcessLogicalStep.STEP.PRE_REFRESH_STORAGES,
                JobProcessLogicalStep.STEP.INVENTORY_REFRESH,
                JobProcessLogicalStep.STEP.REFRESH_INACCESSIBLE_TRANSPORTERS,
                JobProcessLogicalStep.STEP.CREATE_PLUGIN_SERVICES);
    }

    private List<JobProcessLogicalStep.STEP> getPreJobProcessReplicationLogicalSteps()
    {
        // This list differs from the backup list only in where PRE_REFRESH_STORAGES sits.
        // Replication refreshes storages right after creating execution steps, before it queues
        // objects, detects state and runs pre-job scripts. Backup refreshes them after the
        // scripts.
        return CollectionUtils.arl(
                JobProcessLogicalStep.STEP.PRE_LOCK_JOB,
                JobProcessLogicalStep.STEP.CREATE_JOB_EXECUTION_STEPS,
                JobProcessLogicalStep.STEP.PRE_REFRESH_STORAGES,
                JobProcessLogicalStep.STEP.PRE_QUEUE_JOB_OBJECTS,
                JobProcessLogicalStep.STEP.PRE_DETECT_JOB_STATE,
                JobProcessLogicalStep.STEP.RUN_PRE_JOB_SCRIPTS,
                JobProcessLogicalStep.STEP.INVENTORY_REFRESH,
                JobProcessLogicalStep.STEP.REFRESH_INACCESSIBLE_TRANSPORTERS,
                JobProcessLogicalStep.STEP.CREATE_PLUGIN_SERVICES);
    }

    @Override
    public List<JobProcessLogicalStep.STEP> getPostJobProcessLogicalSteps(final Job.TYPE type)
    {
        switch(type)
        {
            case BACKUP:
            // Both job types fall through to one shared post-job list. POST_LOCK_JOB comes after
            // the report and change-tolerance steps, and the save-slot and merge-slot steps come
            // last.
            case REPLICATION:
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
                        JobProcessLogicalStep.STEP.APPLY_JOB_MERGE_SLOT);
            default:
                return null;
        }
    }
}
