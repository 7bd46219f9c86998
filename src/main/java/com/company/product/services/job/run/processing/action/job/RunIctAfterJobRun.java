/*
 * After a job run, starts an ICT sweep over all jobs and reports how many changes were applied.
 * postRun maps the job type to a sweep reason and, in debug mode only, reads switches that can
 * disable steps. It runs the sweep synchronously and asks for a license compliance check for
 * backup and replication jobs. It then adds up applied counts from three sources: the change
 * tracker, the run statistics and the sweep. Failure counts and that sum choose between
 * failed-and-continue, succeeded and skipped, with getSkipReason supplying the skip text.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.ict.call.RunIctOnAllJobsResponse;
import com.company.product.services.ict.utility.IctJobRunChangeTracker;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.jobExecution.model.JobProcessLogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.JsonUtils;

import java.text.MessageFormat;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(RunIctAfterJobRun.BEAN_NAME)
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class RunIctAfterJobRun extends AbstractJobAction implements
		SupportsPostRun
{
	public static final String BEAN_NAME = "RunIctAfterJobRun";

	@Autowired
	private IctService ictService;

	@Autowired
	private LicensingService licensingService;

	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	@Autowired
	@Qualifier("AlerterIct")
	private Alerter ictAlerter;

	@Autowired
	private IctJobRunChangeTracker ictJobRunChangeTracker;

	@Override
	public RunJobActionResponse postRun(final RunJobActionRequest request)
	{
		try
		{
			final JobRunContext jobRunContext = request.getContext();

			final Job job = jobRunContext.getJob();

			IctService.REASON reason = null;
			// Job types not listed leave reason null, and the action is skipped below.
			switch (job.getType())
			{
				case REPLICATION:
				case REAL_TIME_REPLICATION:
					reason = IctService.REASON.AFTER_REPLICATION_JOB_RUN;
					break;
				case BACKUP:
					reason = IctService.REASON.AFTER_BACKUP_JOB_RUN;
					break;
				case FILE_LEVEL:
					reason = IctService.REASON.AFTER_FILE_LEVEL_BACKUP_JOB_RUN;
					break;
				case BACKUP_COPY:
					reason = IctService.REASON.AFTER_BACKUP_COPY_JOB_RUN;
					break;
				case REPLICA_FAILOVER:
				case REAL_TIME_REPLICA_FAILOVER:
					reason = IctService.REASON.AFTER_REPLICA_FAILOVER_JOB_RUN;
					break;
				case REPLICA_FAILBACK:
					reason = IctService.REASON.AFTER_REPLICA_FAILBACK_JOB_RUN;
					break;
				case SITE_RECOVERY:
					//Test site recoveries get no reason and are skipped
					final JobExecution jobExecution = gr.get(
						JobExecution.class,
						request.getContext()
							.getJobExecutionId());
					if (! jobExecution.isTestSiteRecovery())
					{
						reason = IctService.REASON.AFTER_SITE_RECOVERY_RUN;
					}
					break;
				default:
			}

			if (reason == null)
			{
				ictAlerter.l7info(
					Options.prefixedBy(job),
					"services.job.ict.after.run.not.supported",
					job.getType());
				return RunJobActionResponse.skipped(Lang.get(
					"services.job.ict.after.run.skip.not.supported"));
			}

			// Both flags start false, so outside debug mode the sweep and the license check both
			// run.
			boolean isRunIctOnAllJobsDisabled = false;
			boolean isCheckJobLicenseCompliance = false;
			try
			{
				//For debug builds check for disable settings
				if (GlobalSettingsService.isDebugMode())
				{
					String actionConfig =
						settingsService.getStringValue(
							"services.disable.action.config",
							"");
					// A true flag turns the step off. isCheckJobLicenseCompliance being true also
					// turns the license check off, as the check below shows.
					isRunIctOnAllJobsDisabled = JsonUtils.isDisabled(
						"runIctOnAllJobs",
						actionConfig);
					isCheckJobLicenseCompliance = JsonUtils.isDisabled(
						"checkJobLicenseCompliance",
						actionConfig);
					alerter.info(MessageFormat.format(
						"After ict job run: isRunIctOnAllJobsDisabled={0}, isCheckJobLicenseCompliance={1}",
						isRunIctOnAllJobsDisabled,
						isCheckJobLicenseCompliance));
				}
			} catch (Throwable t)
			{
				//just continue
				alerter.error(t);
			}

			ictAlerter.l7info(
				Options.prefixedBy(job),
				"services.job.ict.after.run.start",
				reason);
			// Read before the sweep runs; it is one of the three counts added into appliedTotal.
			final int inRunAppliedCount = ictJobRunChangeTracker.getAppliedCount();

			RunIctOnAllJobsResponse sweepResult = null;
			// With the sweep disabled, sweepResult stays null and every sweep count below reads as
			// 0.
			if (! isRunIctOnAllJobsDisabled)
			{
				//Synchronous sweep: we await this calculation step to have the data at hand
				sweepResult = ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.sync(
					reason,
					job.getHvType()));
			}

			// Only these four job types get a license compliance check; failover, failback, backup
			// copy and site recovery jobs do not.
			boolean isBackupOrReplicationJob =
					job.getType() == Job.TYPE.REPLICATION || job.getType() == Job.TYPE.REAL_TIME_REPLICATION ||
					job.getType() == Job.TYPE.BACKUP || job.getType() == Job.TYPE.FILE_LEVEL;
			if (isBackupOrReplicationJob && ! isCheckJobLicenseCompliance)
			{
				alerter.l7info(
					"services.licensing.queueing.ict.job.run",
					request.getContext()
						.getJob()
						.getName());
				licensingService.checkJobLicenseCompliance(request.getContext()
					.getJob()
					.getId());
			}

			int midRunAppliedCount = this.getMidRunIctAppliedCount(jobRunContext);
			int sweepAppliedCount = sweepResult == null ? 0 : sweepResult.getAppliedModificationCount();
			int failedJobCount = sweepResult == null ? 0 : sweepResult.getFailedJobCount();
			int lockSkippedJobCount = sweepResult == null ? 0 : sweepResult.getLockSkippedJobCount();

			// Example: in-run 2, mid-run 0 and sweep 1 give 3, so the action succeeds unless a
			// dependent job failed.
			int appliedTotal = inRunAppliedCount + midRunAppliedCount + sweepAppliedCount;

			ictAlerter.l7info(
				Options.prefixedBy(job),
				"services.job.ict.after.run.result",
				appliedTotal,
				midRunAppliedCount,
				inRunAppliedCount,
				sweepAppliedCount,
				failedJobCount,
				lockSkippedJobCount);

			// Failed dependent jobs take precedence over any applied changes.
			if (failedJobCount > 0)
			{
				return RunJobActionResponse.failedAndContinue(Lang.get(
					"services.job.ict.after.run.fail.dependent",
					failedJobCount));
			}
			if (appliedTotal > 0)
			{
				return RunJobActionResponse.succeeded();
			}
			// With nothing applied and nothing failed, the action is skipped with the first
			// matching reason.
			return RunJobActionResponse.skipped(getSkipReason(
				jobRunContext,
				sweepResult,
				lockSkippedJobCount));
		} catch (Throwable t)
		{
			alerter.error(t);
			// An unexpected error here marks the action failed-and-continue rather than succeeded.
			return RunJobActionResponse.failedAndContinue(t);
		}
	}

	/**
	 * Returns the changes recorded in the run statistics under ICT_DEPENDENT_JOB_UPDATE. Gives 0
	 * for missing statistics, a missing entry or any error.
	 */
	private int getMidRunIctAppliedCount(JobRunContext jobRunContext)
	{
		try
		{
			JobRunStatistics statistics = jobRunContext.getJobRunStatistics();
			if (statistics == null)
			{
				return 0;
			}
			Integer count = statistics.getAppliedChanges()
				.get(JobRunStatistics.JOB_CHANGE_TYPE.ICT_DEPENDENT_JOB_UPDATE);
			return count == null ? 0 : count;
		} catch (Throwable t)
		{
			alerter.error(t);
			return 0;
		}
	}

	/**
	 * Checks reasons in a fixed order: sweep disabled, concurrent sweep, locked jobs, then a
	 * stopped or failed run, with no changes as the fallback. The first match wins.
	 */
	private String getSkipReason(
			final JobRunContext jobRunContext,
			final RunIctOnAllJobsResponse sweepResult,
			final int lockSkippedJobCount)
	{
		if (sweepResult == null)
		{
			return Lang.get("services.job.ict.after.run.skip.disabled");
		}
		if (sweepResult.isConcurrentIctSkip())
		{
			return Lang.get("services.job.ict.after.run.skip.concurrent");
		}
		if (lockSkippedJobCount > 0)
		{
			return Lang.get(
				"services.job.ict.after.run.skip.locked",
				lockSkippedJobCount);
		}
		if (wasJobRunStoppedOrFailed(jobRunContext))
		{
			return Lang.get("services.job.ict.after.run.skip.stopped");
		}
		return Lang.get("services.job.ict.after.run.skip.no.changes");
	}

	/**
	 * True when the context is stopped, the main run was stopped, or any step ended FAILED or
	 * STOPPED. Missing statistics or an error give false.
	 */
	private boolean wasJobRunStoppedOrFailed(final JobRunContext jobRunContext)
	{
		if (jobRunContext.isStopped())
		{
			return true;
		}
		try
		{
			final JobRunStatistics statistics = jobRunContext.getJobRunStatistics();
			if (statistics == null)
			{
				return false;
			}
			if (statistics.isMainRunWasStopped())
			{
				return true;
			}
			final Map<JobExecutionStep.STATE, Integer> stepStates = statistics.getStepStates();
			int failed = stepStates.getOrDefault(
				JobExecutionStep.STATE.FAILED,
				0);
			int stopped = stepStates.getOrDefault(
				JobExecutionStep.STATE.STOPPED,
				0);
			return failed > 0 || stopped > 0;
		} catch (Throwable t)
		{
			alerter.error(t);
			return false;
		}
	}

	@Override
	public int getPostRunWeight(final JobRunContext jobRunContext)
	{
		// A weight of zero keeps this action out of the progress percentage calculations.
		return 0;
	}

	@Override
	public JobProcessLogicalStep.STEP getPostJobProcessLogicalStep()
	{
		return JobProcessLogicalStep.STEP.RUN_INFRASTRUCTURE_CHANGE_TOLERANCE;
	}
}
