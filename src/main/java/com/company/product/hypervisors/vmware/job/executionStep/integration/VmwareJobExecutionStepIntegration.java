/*
 * Supplies, for each job type, ordered lists of step identifiers: the logical steps of the job
 * itself, the steps run before the job process and the steps run after it. Each public method
 * switches on the job type, hands BACKUP and REPLICATION to a private builder that returns a fixed
 * list, and returns null for any other type. Only getLogicalSteps also takes a source identifier,
 * which it resolves to an inventory type before choosing a list. The class has no fields, so what
 * it returns depends only on its arguments and on that lookup.
 */
package com.company.product.hypervisors.vmware.job.executionStep.integration;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.integration.JobExecutionStepIntegration;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.jobExecution.model.JobProcessLogicalStep;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;

import org.springframework.stereotype.Service;

import static com.company.product.services.job.executionStep.model.LogicalStep.STEP.APPLY_RETENTION_POLICY;
import static com.company.product.services.job.executionStep.model.LogicalStep.STEP.BANDWIDTH_ALLOCATION;
import static com.company.product.services.job.executionStep.model.LogicalStep.STEP.COMPLETE;
import static com.company.product.services.job.executionStep.model.LogicalStep.STEP.DATA_TRANSFER;
import static com.company.product.services.job.executionStep.model.LogicalStep.STEP.EXCHANGE_LOGS_TRUNCATION;
import static com.company.product.services.job.executionStep.model.LogicalStep.STEP.INIT;
import static com.company.product.services.job.executionStep.model.LogicalStep.STEP.REMOVING_OLD_SNAPSHOTS;
import static com.company.product.services.job.executionStep.model.LogicalStep.STEP.SQL_SERVER_LOGS_TRUNCATION;
import static com.company.product.services.job.executionStep.model.LogicalStep.STEP.VM_VERIFICATION;
import static com.company.product.services.job.executionStep.model.LogicalStep.STEP.WAIT_FOR_TRANSPORTER;
import static com.company.product.services.job.jobExecution.model.JobProcessLogicalStep.STEP.APPLY_CHANGE_TRACKING;
import static com.company.product.services.job.jobExecution.model.JobProcessLogicalStep.STEP.APPLY_JOB_MERGE_SLOT;
import static com.company.product.services.job.jobExecution.model.JobProcessLogicalStep.STEP.APPLY_SAVE_SLOT;
import static com.company.product.services.job.jobExecution.model.JobProcessLogicalStep.STEP.CHECK_DATASTORE_SPACE;
import static com.company.product.services.job.jobExecution.model.JobProcessLogicalStep.STEP.CHECK_FAULT_TOLERANCE;
import static com.company.product.services.job.jobExecution.model.JobProcessLogicalStep.STEP.CLEAN_UP_BACKUP_FROM_SNAPSHOT;
import static com.company.product.services.job.jobExecution.model.JobProcessLogicalStep.STEP.CREATE_JOB_EXECUTION_STEPS;
import static com.company.product.services.job.jobExecution.model.JobProcessLogicalStep.STEP.CREATE_PLUGIN_SERVICES;
import static com.company.product.services.job.jobExecution.model.JobProcessLogicalStep.STEP.DETECT_AVAILABLE_TRANSPORTERS;
import static com.company.product.services.job.jobExecution.model.JobProcessLogicalStep.STEP.INVENTORY_REFRESH;
import static com.company.product.services.job.jobExecution.model.JobProcessLogicalStep.STEP.POST_DETECT_JOB_STATE;
import static com.company.product.services.job.jobExecution.model.JobProcessLogicalStep.STEP.POST_LOCK_JOB;
import static com.company.product.services.job.jobExecution.model.JobProcessLogicalStep.STEP.POST_QUEUE_JOB_OBJECTS;
import static com.company.product.services.job.jobExecution.model.JobProcessLogicalStep.STEP.POST_REFRESH_STORAGES;
import static com.company.product.services.job.jobExecution.model.JobProcessLogicalStep.STEP.PREPARE_BACKUP_FROM_SNAPSHOT;
import static com.company.product.services.job.jobExecution.model.JobProcessLogicalStep.STEP.PRE_DETECT_JOB_STATE;
import static com.company.product.services.job.jobExecution.model.JobProcessLogicalStep.STEP.PRE_LOCK_JOB;
import static com.company.product.services.job.jobExecution.model.JobProcessLogicalStep.STEP.PRE_QUEUE_JOB_OBJECTS;
import static com.company.product.services.job.jobExecution.model.JobProcessLogicalStep.STEP.PRE_REFRESH_STORAGES;
import static com.company.product.services.job.jobExecution.model.JobProcessLogicalStep.STEP.REFRESH_INACCESSIBLE_TRANSPORTERS;
import static com.company.product.services.job.jobExecution.model.JobProcessLogicalStep.STEP.RUN_INFRASTRUCTURE_CHANGE_TOLERANCE;
import static com.company.product.services.job.jobExecution.model.JobProcessLogicalStep.STEP.RUN_POST_JOB_SCRIPTS;
import static com.company.product.services.job.jobExecution.model.JobProcessLogicalStep.STEP.RUN_PRE_JOB_SCRIPTS;
import static com.company.product.services.job.jobExecution.model.JobProcessLogicalStep.STEP.SEND_JOB_REPORT;
import static com.company.product.services.job.jobExecution.model.JobProcessLogicalStep.STEP.VM_FOLDER_REFRESH;
import static com.company.product.utils.CollectionUtils.arl;

/**
 * Marked as a Spring service, so the container can create it and supply it wherever a
 * JobExecutionStepIntegration is injected.
 */
@Service
public class VmwareJobExecutionStepIntegration implements JobExecutionStepIntegration {

    /**
     * Returns the logical steps for a job of the given type whose source has the given identifier;
     * for example, BACKUP yields the ten steps from INIT to COMPLETE. A null type makes the enum
     * switch throw NullPointerException, and any type other than BACKUP or REPLICATION gets null,
     * so callers must handle a null list.
     */
    @Override
    public List<LogicalStep.STEP> getLogicalSteps(Job.TYPE type, String sourceVid) {
        // The type lookup runs before the switch, so it happens even for job types that end in
        // null, and any exception it throws for the identifier reaches the caller.
        HasTypeId hasTypeId = InventoryTypeService.getTypeInfoFromVid(sourceVid).getType();

        switch (type) {
            case BACKUP:
                return getBackupLogicalSteps(hasTypeId);
            case REPLICATION:
                return getReplicationLogicalSteps(hasTypeId);
        }

        // Reached by every job type without a case above; with no default branch, a new Job.TYPE
        // value lands here until a case is added for it.
        return null;
    }

    /**
     * Builds the ten backup steps: INIT, then waiting for a transporter and bandwidth and removing
     * old snapshots before DATA_TRANSFER, then log truncation, retention and verification, with
     * COMPLETE last.
     */
    private List<LogicalStep.STEP> getBackupLogicalSteps(HasTypeId type) {
        return arl(
                INIT,
                WAIT_FOR_TRANSPORTER,
                BANDWIDTH_ALLOCATION,
                REMOVING_OLD_SNAPSHOTS,
                DATA_TRANSFER,
                EXCHANGE_LOGS_TRUNCATION,
                SQL_SERVER_LOGS_TRUNCATION,
                APPLY_RETENTION_POLICY,
                VM_VERIFICATION,
                COMPLETE);
    }

    /**
     * Holds the same ten steps in the same order as the backup list, but as a separate list, so an
     * edit to one does not carry over to the other.
     */
    private List<LogicalStep.STEP> getReplicationLogicalSteps(HasTypeId type) {
        return arl(
                INIT,
                WAIT_FOR_TRANSPORTER,
                BANDWIDTH_ALLOCATION,
                REMOVING_OLD_SNAPSHOTS,
                DATA_TRANSFER,
                EXCHANGE_LOGS_TRUNCATION,
                SQL_SERVER_LOGS_TRUNCATION,
                APPLY_RETENTION_POLICY,
                VM_VERIFICATION,
                COMPLETE);
    }

    /**
     * Returns the steps run before the job process, following the same rules as getLogicalSteps: a
     * null type throws, and any type other than BACKUP or REPLICATION gets null.
     */
    @Override
    public List<JobProcessLogicalStep.STEP> getPreJobProcessLogicalSteps(Job.TYPE type) {
        switch (type) {
            case BACKUP:
                return getPreJobProcessBackupLogicalSteps();
            case REPLICATION:
                return getPreJobProcessReplicationLogicalSteps();
        }

        return null;
    }

    /**
     * Twelve backup steps: the job is locked first, then execution steps are created and objects
     * queued before scripts, storage and inventory refreshes and transporter detection, ending
     * with PREPARE_BACKUP_FROM_SNAPSHOT after plugin services are created.
     */
    private List<JobProcessLogicalStep.STEP> getPreJobProcessBackupLogicalSteps() {
        return arl(
                PRE_LOCK_JOB,
                CHECK_FAULT_TOLERANCE,
                CREATE_JOB_EXECUTION_STEPS,
                PRE_QUEUE_JOB_OBJECTS,
                PRE_DETECT_JOB_STATE,
                RUN_PRE_JOB_SCRIPTS,
                PRE_REFRESH_STORAGES,
                INVENTORY_REFRESH,
                REFRESH_INACCESSIBLE_TRANSPORTERS,
                DETECT_AVAILABLE_TRANSPORTERS,
                CREATE_PLUGIN_SERVICES,
                PREPARE_BACKUP_FROM_SNAPSHOT);
    }

    /**
     * Thirteen replication steps; unlike backup, job state is detected before the lock, a VM
     * folder refresh and a datastore space check come before objects are queued, and there is no
     * snapshot preparation step.
     */
    private List<JobProcessLogicalStep.STEP> getPreJobProcessReplicationLogicalSteps() {
        return arl(
                PRE_DETECT_JOB_STATE,
                PRE_LOCK_JOB,
                CHECK_FAULT_TOLERANCE,
                CREATE_JOB_EXECUTION_STEPS,
                PRE_REFRESH_STORAGES,
                VM_FOLDER_REFRESH,
                CHECK_DATASTORE_SPACE,
                PRE_QUEUE_JOB_OBJECTS,
                RUN_PRE_JOB_SCRIPTS,
                INVENTORY_REFRESH,
                REFRESH_INACCESSIBLE_TRANSPORTERS,
                DETECT_AVAILABLE_TRANSPORTERS,
                CREATE_PLUGIN_SERVICES);
    }

    /**
     * Returns the steps run after the job process, with the same null and fall-through handling as
     * the two methods above.
     */
    @Override
    public List<JobProcessLogicalStep.STEP> getPostJobProcessLogicalSteps(Job.TYPE type) {
        switch (type) {
            case BACKUP:
                return getPostJobProcessBackupLogicalSteps();
            case REPLICATION:
                return getPostJobProcessReplicationLogicalSteps();
        }

        // Same fall-through as the other methods, for any type other than BACKUP or REPLICATION.
        return null;
    }

    /**
     * Eleven backup steps, starting with CLEAN_UP_BACKUP_FROM_SNAPSHOT; POST_LOCK_JOB comes only
     * after the report is sent and the infrastructure tolerance step has run, and before the save
     * and merge slots are applied.
     */
    private List<JobProcessLogicalStep.STEP> getPostJobProcessBackupLogicalSteps() {
        return arl(
                CLEAN_UP_BACKUP_FROM_SNAPSHOT,
                APPLY_CHANGE_TRACKING,
                POST_QUEUE_JOB_OBJECTS,
                RUN_POST_JOB_SCRIPTS,
                POST_REFRESH_STORAGES,
                POST_DETECT_JOB_STATE,
                SEND_JOB_REPORT,
                RUN_INFRASTRUCTURE_CHANGE_TOLERANCE,
                POST_LOCK_JOB,
                APPLY_SAVE_SLOT,
                APPLY_JOB_MERGE_SLOT);
    }

    /**
     * Ten replication steps: the backup list without its snapshot cleanup, starting at
     * APPLY_CHANGE_TRACKING and keeping the rest in the same order.
     */
    private List<JobProcessLogicalStep.STEP> getPostJobProcessReplicationLogicalSteps() {
        return arl(
                APPLY_CHANGE_TRACKING,
                POST_QUEUE_JOB_OBJECTS,
                RUN_POST_JOB_SCRIPTS,
                POST_REFRESH_STORAGES,
                POST_DETECT_JOB_STATE,
                SEND_JOB_REPORT,
                RUN_INFRASTRUCTURE_CHANGE_TOLERANCE,
                POST_LOCK_JOB,
                APPLY_SAVE_SLOT,
                APPLY_JOB_MERGE_SLOT);
    }
}
