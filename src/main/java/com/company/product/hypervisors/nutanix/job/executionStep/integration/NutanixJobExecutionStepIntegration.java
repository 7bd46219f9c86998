/*
 * Gives the job engine fixed, ordered step lists for Nutanix jobs: the logical steps of a backup
 * run, and the process steps run before and after a job. getLogicalSteps resolves the source's
 * inventory type from its vid only for BACKUP and returns null for every other job type. The pre-
 * and post-process lists do not look at the job type. Each list comes from a literal array, so the
 * array order is the order of the steps.
 */
package com.company.product.hypervisors.nutanix.job.executionStep.integration;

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
public class NutanixJobExecutionStepIntegration implements JobExecutionStepIntegration {

	@Override
	public List<LogicalStep.STEP> getLogicalSteps(Job.TYPE type, String sourceVid) {
		switch (type) {
			case BACKUP :
				// The type is read from the type info parsed out of the source vid before the
				// backup list is built.
				HasTypeId hasTypeId = InventoryTypeService.getTypeInfoFromVid(sourceVid).getType();
				return getBackupLogicalSteps(hasTypeId);
			default :
				// Non-backup job types get null rather than an empty list, so callers must handle
				// null.
				return null;
		}
	}

	/**
	 * Backup steps run from INIT to COMPLETE: transporter wait and bandwidth allocation come
	 * before snapshot cleanup and data transfer, and Exchange and SQL Server log truncation come
	 * before retention is applied.
	 */
	private List<LogicalStep.STEP> getBackupLogicalSteps(HasTypeId type) {
		return CollectionUtils.arl(new LogicalStep.STEP[] { LogicalStep.STEP.INIT, LogicalStep.STEP.WAIT_FOR_TRANSPORTER,
		        LogicalStep.STEP.BANDWIDTH_ALLOCATION, LogicalStep.STEP.REMOVING_OLD_SNAPSHOTS, LogicalStep.STEP.DATA_TRANSFER,
		        LogicalStep.STEP.EXCHANGE_LOGS_TRUNCATION, LogicalStep.STEP.SQL_SERVER_LOGS_TRUNCATION, LogicalStep.STEP.APPLY_RETENTION_POLICY,
		        LogicalStep.STEP.COMPLETE });
	}

	/**
	 * Pre-job order: lock, create execution steps, queue objects and detect state, then scripts,
	 * storage and inventory refresh, and transporter checks, with plugin service creation last.
	 */
	@Override
	public List<JobProcessLogicalStep.STEP> getPreJobProcessLogicalSteps(Job.TYPE type) {
		return CollectionUtils.arl(new JobProcessLogicalStep.STEP[] { JobProcessLogicalStep.STEP.PRE_LOCK_JOB,
		        JobProcessLogicalStep.STEP.CREATE_JOB_EXECUTION_STEPS, JobProcessLogicalStep.STEP.PRE_QUEUE_JOB_OBJECTS,
		        JobProcessLogicalStep.STEP.PRE_DETECT_JOB_STATE, JobProcessLogicalStep.STEP.RUN_PRE_JOB_SCRIPTS,
		        JobProcessLogicalStep.STEP.PRE_REFRESH_STORAGES, JobProcessLogicalStep.STEP.INVENTORY_REFRESH,
		        JobProcessLogicalStep.STEP.REFRESH_INACCESSIBLE_TRANSPORTERS, JobProcessLogicalStep.STEP.DETECT_AVAILABLE_TRANSPORTERS,
		        JobProcessLogicalStep.STEP.CREATE_PLUGIN_SERVICES });
	}

	/**
	 * Post-job order: change tracking and object queueing first, then scripts, storage refresh,
	 * state detection and the report, with the job lock and the save and merge slots handled at
	 * the end.
	 */
	@Override
	public List<JobProcessLogicalStep.STEP> getPostJobProcessLogicalSteps(Job.TYPE type) {
		return CollectionUtils.arl(new JobProcessLogicalStep.STEP[] { JobProcessLogicalStep.STEP.APPLY_CHANGE_TRACKING,
		        JobProcessLogicalStep.STEP.POST_QUEUE_JOB_OBJECTS, JobProcessLogicalStep.STEP.RUN_POST_JOB_SCRIPTS,
		        JobProcessLogicalStep.STEP.POST_REFRESH_STORAGES, JobProcessLogicalStep.STEP.POST_DETECT_JOB_STATE,
		        JobProcessLogicalStep.STEP.SEND_JOB_REPORT, JobProcessLogicalStep.STEP.RUN_INFRASTRUCTURE_CHANGE_TOLERANCE,
		        JobProcessLogicalStep.STEP.POST_LOCK_JOB, JobProcessLogicalStep.STEP.APPLY_SAVE_SLOT, JobProcessLogicalStep.STEP.APPLY_JOB_MERGE_SLOT });
	}

}
