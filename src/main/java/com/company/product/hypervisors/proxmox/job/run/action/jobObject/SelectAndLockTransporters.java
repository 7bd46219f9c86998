/*
 * Binds the shared select-and-lock-transporters step to Proxmox. It supplies the supported job
 * types and the Proxmox transporter selection service, a fixed run weight, and the same logical
 * step for both start and finish.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject;

import com.company.product.hypervisors.proxmox.job.run.action.transporter.ProxmoxTransporterSelectionService;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.AbstractSelectAndLockTransporters;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(SelectAndLockTransporters.BEAN_NAME)
@Scope("prototype")
public class SelectAndLockTransporters extends AbstractSelectAndLockTransporters {
	public static final String BEAN_NAME = "ProxmoxSelectAndLockTransporters";

	@Autowired
	protected ProxmoxTransporterSelectionService proxmoxTransporterSelectionService;

	/**
	 * Five job types are accepted: backup, VM recovery, flash boot, replication and replica
	 * failback.
	 */
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.RECOVERY_VMS, Job.TYPE.FLASH_BOOT, Job.TYPE.REPLICATION, Job.TYPE.REPLICA_FAILBACK);
	@Override
	protected Set<Job.TYPE> getSupportedJobTypes() {
		return SUPPORTED_JOB_TYPE;
	}

	@Override
	protected AbstractTransporterSelectionService getService() {
		return proxmoxTransporterSelectionService;
	}

	/**
	 * The weight is 3 whatever the run context.
	 */
	@Override
	public int getRunWeight(final JobObjectRunContext jobObjectRunContext) {
		return 3;
	}

	/**
	 * Both start and finish report WAIT_FOR_TRANSPORTER, ignoring the run counter and job type.
	 */
	@Override
	public LogicalStep.STEP getStartLogicalStep(final int mainRunCounter, final Job.TYPE type) {
		return LogicalStep.STEP.WAIT_FOR_TRANSPORTER;
	}

	@Override
	public LogicalStep.STEP getFinishLogicalStep(final Job.TYPE type) {
		return LogicalStep.STEP.WAIT_FOR_TRANSPORTER;
	}
}
