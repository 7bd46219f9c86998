package com.company.product.hypervisors.oraclerman.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.AbstractJobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.JobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

/**
 * The job-level actions of an Oracle database recovery job: those of OracleRmanBackupJobRunStrategy
 * that do not belong to a backup (the infrastructure change tolerance after a backup run and the
 * merge of a job into it); each database then runs OracleRmanRecoveryJobObjectRunStrategy.
 */
@Component("OracleRmanRecoveryJobRunStrategy")
public class RecoveryJobRunStrategy extends AbstractJobRunStrategy {

	@PostConstruct
	private void init() {
		jobRunnerService.register(Job.TYPE.RECOVERY_ORACLE_DATABASE, CommonConstants.HvType.ORACLERMAN, (JobRunStrategy) beanFactory.getBean(beanName));
	}

	@Override
	public GetJobActionsResponse getJobActions(JobRunContext context) {
		EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP;
		// These three actions appear in both main and post run as the same instances.
		JobAction lockJob =					create(type, "LockJob");
		JobAction declareJobState = 		create(type, "DeclareJobState");
		JobAction runLocalExecutable = 		create(type, "RunLocalExecutable");

		return new GetJobActionsResponse(

				// main run
				CollectionUtils.arl((SupportsMainRun) lockJob,
						(SupportsMainRun) create(type, "CreateExecutionSteps"),
						(SupportsMainRun) declareJobState,
						(SupportsMainRun) runLocalExecutable,
						(SupportsMainRun) create(type, "RefreshJobVirtualInfrastructure"),
						(SupportsMainRun) create(type, "RunExecutionSteps")

				),
				// post run
				CollectionUtils.arl((SupportsPostRun) runLocalExecutable,
						(SupportsPostRun) declareJobState,
						(SupportsPostRun) create(type, "SendJobReport"),
						(SupportsPostRun) lockJob,
						(SupportsPostRun) create(type, "ApplySaveSlot")
				)
		);
	}

}
