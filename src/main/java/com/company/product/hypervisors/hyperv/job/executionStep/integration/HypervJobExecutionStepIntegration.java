/*
 * Gives the job engine fixed, ordered step lists for Hyper-V backup and replication jobs: the
 * per-object logical steps, plus the process steps run before and after the job. Each method
 * switches on the job type and builds a new list with CollectionUtils.arl. Any job type other than
 * BACKUP or REPLICATION yields null rather than an empty list.
 */
package com.company.product.hypervisors.hyperv.job.executionStep.integration;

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
public class HypervJobExecutionStepIntegration implements JobExecutionStepIntegration {
	@Override
	public List<LogicalStep.STEP> getLogicalSteps(final Job.TYPE jobType, String sourceTotalObjectVid) {
		// The source type is resolved from the VID before the switch, so the lookup runs for every
		// job type, including the ones that return null.
		HasTypeId sourceType = InventoryTypeService.getTypeInfoFromVid(sourceTotalObjectVid).getType();

		switch (jobType) {
			case BACKUP:
				return getBackupLogicalSteps(sourceType);

			case REPLICATION:
				return getReplicationLogicalSteps(sourceType);

			// Callers must handle null here, since unsupported job types get no list at all.
			default:
				return null;
		}
	}

	/**
	 * Returns ten steps, from INIT to COMPLETE. The list order is the sequence handed back to the
	 * caller.
	 */
	private List<LogicalStep.STEP> getBackupLogicalSteps(final HasTypeId type) {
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

	/**
	 * Returns the same ten steps in the same order as getBackupLogicalSteps. A change to one list
	 * is not reflected in the other.
	 */
	private List<LogicalStep.STEP> getReplicationLogicalSteps(final HasTypeId type) {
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
	public List<JobProcessLogicalStep.STEP> getPreJobProcessLogicalSteps(final Job.TYPE jobType) {
		// Both branches hold the same nine pre-job steps and differ only in where
		// PRE_REFRESH_STORAGES falls.
		switch (jobType) {
			case BACKUP:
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

			// Unlike backup, replication refreshes storages right after creating the execution
			// steps, before objects are queued. Backup does it after the pre-job scripts.
			case REPLICATION:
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

			// Other job types return null rather than an empty list.
			default:
				return null;
		}
	}

	@Override
	public List<JobProcessLogicalStep.STEP> getPostJobProcessLogicalSteps(final Job.TYPE jobType) {
		// The backup and replication post-job lists are identical, ending with lock release and
		// the save and merge slot steps.
		switch (jobType) {
			case BACKUP:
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

			// Other job types return null rather than an empty list.
			default:
				return null;
		}
	}
}
