/*
 * Supplies the ordered step lists an AWS job runs: per-object logical steps from getLogicalSteps,
 * plus job-wide steps before and after them from the pre- and post-process methods. Each list is
 * chosen by job type. Only BACKUP and REPLICATION have lists; every other type returns null, so
 * callers must handle a null list. Replication lists are backup lists with transporter, bandwidth
 * and object-queueing steps left out.
 */
package com.company.product.hypervisors.aws.job.executionStep.integration;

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
public class AwsJobExecutionStepIntegration implements JobExecutionStepIntegration {
	@Override
	public List<LogicalStep.STEP> getLogicalSteps(final Job.TYPE type, final String sourceVid) {
		{
			// The type is resolved from the source vid before the switch, so the lookup runs for
			// every job type, including those that end up returning null.
			final HasTypeId hasTypeId = InventoryTypeService.getTypeInfoFromVid(sourceVid).getType();
			// A null job type throws NullPointerException here, as switching on a null enum does.
			switch (type) {
				case BACKUP:
					return getBackupLogicalSteps(hasTypeId);
				case REPLICATION:
					return getReplicationLogicalSteps(hasTypeId);
				default:
					return null;
			}
		}
	}

	/**
	 * Backup adds WAIT_FOR_TRANSPORTER and BANDWIDTH_ALLOCATION after INIT, which replication
	 * leaves out. The type argument is not read, so every AWS object type gets the same list.
	 */
	private List<LogicalStep.STEP> getBackupLogicalSteps(final HasTypeId type) { return CollectionUtils.arl(LogicalStep.STEP.INIT, LogicalStep.STEP.WAIT_FOR_TRANSPORTER, LogicalStep.STEP.BANDWIDTH_ALLOCATION, LogicalStep.STEP.REMOVING_OLD_SNAPSHOTS, LogicalStep.STEP.DATA_TRANSFER, LogicalStep.STEP.EXCHANGE_LOGS_TRUNCATION, LogicalStep.STEP.SQL_SERVER_LOGS_TRUNCATION, LogicalStep.STEP.APPLY_RETENTION_POLICY, LogicalStep.STEP.COMPLETE); }

	/**
	 * These are the backup steps minus the transporter wait and bandwidth allocation. The type
	 * argument is likewise unused.
	 */
	private List<LogicalStep.STEP> getReplicationLogicalSteps(final HasTypeId type) { return CollectionUtils.arl(LogicalStep.STEP.INIT, LogicalStep.STEP.REMOVING_OLD_SNAPSHOTS, LogicalStep.STEP.DATA_TRANSFER, LogicalStep.STEP.EXCHANGE_LOGS_TRUNCATION, LogicalStep.STEP.SQL_SERVER_LOGS_TRUNCATION, LogicalStep.STEP.APPLY_RETENTION_POLICY, LogicalStep.STEP.COMPLETE); }

	@Override
	public List<JobProcessLogicalStep.STEP> getPreJobProcessLogicalSteps(final Job.TYPE type) {
		switch (type) {
			case BACKUP:
				// Beyond the replication steps, backup queues job objects, waits for transporter
				// deployment, refreshes inventory and detects available or inaccessible
				// transporters before plugin services are created.
				return CollectionUtils.arl(JobProcessLogicalStep.STEP.PRE_LOCK_JOB, JobProcessLogicalStep.STEP.CREATE_JOB_EXECUTION_STEPS, JobProcessLogicalStep.STEP.PRE_QUEUE_JOB_OBJECTS, JobProcessLogicalStep.STEP.PRE_DETECT_JOB_STATE, JobProcessLogicalStep.STEP.RUN_PRE_JOB_SCRIPTS, JobProcessLogicalStep.STEP.PRE_REFRESH_STORAGES, JobProcessLogicalStep.STEP.WAIT_FOR_TRANSPORTER_DEPLOYMENT, JobProcessLogicalStep.STEP.INVENTORY_REFRESH, JobProcessLogicalStep.STEP.REFRESH_INACCESSIBLE_TRANSPORTERS, JobProcessLogicalStep.STEP.DETECT_AVAILABLE_TRANSPORTERS, JobProcessLogicalStep.STEP.CREATE_PLUGIN_SERVICES);
			case REPLICATION:
				return CollectionUtils.arl(JobProcessLogicalStep.STEP.PRE_LOCK_JOB, JobProcessLogicalStep.STEP.CREATE_JOB_EXECUTION_STEPS, JobProcessLogicalStep.STEP.PRE_DETECT_JOB_STATE, JobProcessLogicalStep.STEP.RUN_PRE_JOB_SCRIPTS, JobProcessLogicalStep.STEP.PRE_REFRESH_STORAGES, JobProcessLogicalStep.STEP.CREATE_PLUGIN_SERVICES);
			default:
				return null;
		}
	}

	@Override
	public List<JobProcessLogicalStep.STEP> getPostJobProcessLogicalSteps(final Job.TYPE type) {
		switch (type) {
			case BACKUP:
				return CollectionUtils.arl(JobProcessLogicalStep.STEP.APPLY_CHANGE_TRACKING, JobProcessLogicalStep.STEP.POST_QUEUE_JOB_OBJECTS, JobProcessLogicalStep.STEP.RUN_POST_JOB_SCRIPTS, JobProcessLogicalStep.STEP.POST_REFRESH_STORAGES, JobProcessLogicalStep.STEP.POST_DETECT_JOB_STATE, JobProcessLogicalStep.STEP.SEND_JOB_REPORT, JobProcessLogicalStep.STEP.RUN_INFRASTRUCTURE_CHANGE_TOLERANCE, JobProcessLogicalStep.STEP.POST_LOCK_JOB, JobProcessLogicalStep.STEP.APPLY_SAVE_SLOT, JobProcessLogicalStep.STEP.APPLY_JOB_MERGE_SLOT);
			case REPLICATION:
				// Matches the backup post list in order, minus POST_QUEUE_JOB_OBJECTS, which pairs
				// with the PRE_QUEUE_JOB_OBJECTS step that replication also leaves out.
				return CollectionUtils.arl(JobProcessLogicalStep.STEP.APPLY_CHANGE_TRACKING, JobProcessLogicalStep.STEP.RUN_POST_JOB_SCRIPTS, JobProcessLogicalStep.STEP.POST_REFRESH_STORAGES, JobProcessLogicalStep.STEP.POST_DETECT_JOB_STATE, JobProcessLogicalStep.STEP.SEND_JOB_REPORT, JobProcessLogicalStep.STEP.RUN_INFRASTRUCTURE_CHANGE_TOLERANCE, JobProcessLogicalStep.STEP.POST_LOCK_JOB, JobProcessLogicalStep.STEP.APPLY_SAVE_SLOT, JobProcessLogicalStep.STEP.APPLY_JOB_MERGE_SLOT);
			default:
				return null;
		}
	}
}
