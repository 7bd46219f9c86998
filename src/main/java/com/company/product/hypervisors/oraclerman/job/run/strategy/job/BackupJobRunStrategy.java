/*
 * Defines the action sequence for Oracle RMAN backup jobs and registers it with the job runner
 * under the BACKUP type and the ORACLERMAN hypervisor type. The runner asks it for two ordered
 * lists, a main run and a post run. The lock, job-state and local-executable actions are single
 * instances shared by both lists.
 */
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

@Component("OracleRmanBackupJobRunStrategy")
public class BackupJobRunStrategy extends AbstractJobRunStrategy {
	
	@PostConstruct
	private void init() {
		// The bean is taken from the bean factory rather than passed as this, so the runner holds
		// the container-managed instance.
		jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.ORACLERMAN, (JobRunStrategy) beanFactory.getBean(beanName));
	}

	@Override
	public GetJobActionsResponse getJobActions(JobRunContext context) {
		EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP;
		// These three are created once so that the same action objects take part in both the main
		// run and the post run.
		JobAction lockJob =					create(type, "LockJob");
		JobAction declareJobState = 		create(type, "DeclareJobState");
		JobAction runLocalExecutable = 		create(type, "RunLocalExecutable");

		// The post run takes the three shared actions in reverse of their main-run order: the
		// local executable and the job state come first, and the lock comes after the report and
		// the run-after-job actions.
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
						(SupportsPostRun) create(type, "RunIctAfterJobRun"),
						(SupportsPostRun) lockJob,
						(SupportsPostRun) create(type, "ApplySaveSlot"),
						(SupportsPostRun) create(type, "ApplyMergeJobSlot")
				)
		);
	}

}
