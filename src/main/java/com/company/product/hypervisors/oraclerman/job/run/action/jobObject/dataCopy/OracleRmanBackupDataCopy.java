/*
 * Runs the backup step of an Oracle RMAN job object. It checks that the job is a backup job and
 * picks a full or incremental run from the date of the last full backup. It then has the database
 * service back up the database under a time-based tag, applies the retention policy and
 * rediscovers savepoints, reporting progress at fixed points from 1000 to 9000. The catch path
 * raises an error event only when the job and database are already known and no archive-log alarm
 * was raised earlier. The copy duration is saved on every exit path. The bean is prototype-scoped,
 * so each lookup yields a fresh instance.
 */
package com.company.product.hypervisors.oraclerman.job.run.action.jobObject.dataCopy;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.services.OracleRmanDatabaseService;
import com.company.product.hypervisors.oraclerman.job.run.action.jobObject.event.EventError148;
import com.company.product.hypervisors.oraclerman.job.run.action.jobObject.event.EventError149;
import com.company.product.hypervisors.oraclerman.rman.call.ExecuteCommandResponse;
import com.company.product.hypervisors.oraclerman.util.OracleRmanUtils;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.backupMode.SelectBackupModeService;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.text.MessageFormat;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Used to execute copy data from hypervisor to backup server.
 */
@Component(OracleRmanBackupDataCopy.BEAN_NAME)
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class OracleRmanBackupDataCopy extends AbstractDataCopyOracleRman {
	
	public static final String BEAN_NAME = "OracleRmanBackupDataCopy";
	
	@Autowired
	private SelectBackupModeService selectBackupModeService;
	
	@Autowired
    private OracleRmanDatabaseService oracleRmanDatabaseService;
	
	// check compatibility between job and this data copy
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request)  {
		// Taken before the try so the finally block can record a duration even when preparation
		// throws.
		DateTime startTime = DateTime.now();
		// Declared outside the try and left null until resolved, so the catch block can tell how
		// far the run got before failing.
		Job job = null;
		OracleRmanDatabase sourceDatabase = null;
		// Set true only by handleArchiveLogFailed; it stops the catch block from adding an
		// EventError148 when a later step, such as savepoint discovery, throws after the
		// archive-log alarm.
		boolean alarmRaised = false;
		try {
			//
			// prepare
			//

			JobObjectRunContext jobObjectRunContext = request.getContext();
			JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
			ProgressListener progress = request.getJobObjectRunListener().getProgressListener();
			job = jobObjectRunContext.getJob();
			JobOptions options = job.getJobOptions();
			// SUPPORTED_JOB_TYPE holds only BACKUP. If this throws, sourceDatabase is still null,
			// so the catch block logs the error but raises no event.
			assertSupportedJob(job, SUPPORTED_JOB_TYPE);

			// Progress marks rise from 1000 to 9000 through the run, with the backup call itself
			// spanning 2000 to 7000.
			progress.report(1000);
			
			//
			// determine type of backup
			//
			
			// get source object
			SourceObject sourceObject = request.getContext().getSourceObject();
			
			// get job started date
			DateTime jobStarted = jobRunContext.getJobRunStatistics().getJobStarted();
			
			// get database
			sourceDatabase = (OracleRmanDatabase) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
			
			// get last full backup date if exists for source database
			DateTime lastFullBackupCreated = getLastFullBackupDate(sourceDatabase);
			
			// get associated discovery item
			OracleRmanDiscoveryItem di = gr.reattach(sourceDatabase.getDiscoveryItem());
			
			// The tag comes from the discovery item's type and the current clock, before the
			// full-or-incremental choice is made.
			String backupTag = generateBackupTag(di);
			
			// The choice depends on the job, its start time and the last full backup date read
			// above.
			SelectBackupModeResponse fullBackupResponse = selectBackupModeService.doSelectFullBackupMode(jobRunContext.getJobExecutionId(), job, jobStarted, lastFullBackupCreated);
			
			boolean isFullBackup = fullBackupResponse.isFullBackup();
			
			progress.report(2000);
			
			//
			// perform backup of data on a database
			//
			
			ExecuteCommandResponse response =  oracleRmanDatabaseService.backupDatabase(sourceDatabase, 
					options.isArchivedLogBackupMode(), 
					options.isArchivedLogTruncationMode(), 
					backupTag,
					isFullBackup, 
					getStopListener());
			
			progress.report(7000);
			
			//
			// handle response
			//
			
			if (response.isStopped()) {
				// A stop is not a failure: no event is raised, and the finally block still saves
				// the duration.
				return RunJobObjectActionResponse.stopped();
			}

			if (response.isFailed()) {
				// The reason is parsed from the command output and placed in the event, and the
				// run is marked as not retryable.
				String reason = OracleRmanUtils.getErrorReason(response.getOutput());
				alerter.alarmError(EventConstants.SOURCE.JOB, new EventError148(job, sourceDatabase, eventRenderingService.describe(activity, job.getHvType()), reason));
				return RunJobObjectActionResponse.failed().setCanRetry(false);
			}
			
			// Even a successful backup may report an archive-log failure in its output; that
			// raises EventError149 while the run still counts as succeeded.
			alarmRaised = handleArchiveLogFailed(job, sourceDatabase, response.getOutput());

			// Runs only after a non-failed backup. Its errors are handled inside, so they never
			// fail the run.
			applyRetentionPolicy(sourceDatabase);
			
			progress.report(8000);
			
			//
			// discover savepoints
			//
			oracleRmanDatabaseService.discoverSavepoints(sourceDatabase);
			progress.report(9000);
			
			//
			// backup complete
			//

			return RunJobObjectActionResponse.succeeded();

		} catch (Throwable t) {
			//
			// handle exception
			//
			
			alerter.error(t);

			// Catches Throwable, so Errors land here too; every path through this block returns a
			// non-retryable failure.
			if ( (job != null) && (sourceDatabase != null) && !alarmRaised) {
				String reason = Utils.getDescription(t);
				alerter.alarmError(EventConstants.SOURCE.JOB, new EventError148(job, sourceDatabase, eventRenderingService.describe(activity, job.getHvType()), reason));
			}
			
			return RunJobObjectActionResponse.failed(t).setCanRetry(false);
		} finally {
			// Runs after every return above, including stopped and failed ones.
			saveDataCopyDuration(request.getContext().getJobExecutionStep(), startTime);
		}
	}
	
	/**
	 * Returns true when it raised the archive-log alarm, so run can skip a duplicate generic alarm
	 * later.
	 */
	private boolean handleArchiveLogFailed(Job job, OracleRmanDatabase database, String output) {
		String reason = OracleRmanUtils.getErrorReason(output);
		if ( (reason != null) && OracleRmanUtils.isBackupArchiveLogFailedReason(reason) ) {
			alerter.alarmError(EventConstants.SOURCE.JOB, new EventError149(job, database, reason));
			return true;
		}
		
		return false;
	}

	@Override
	public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
		// The backup finishes its work in run, so post-run has nothing left to do.
		return RunJobObjectActionResponse.succeeded();
	}

	@Override
	public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
		// fixed run weight
		return 100;
	}

	/**
	 * Kept above zero, next to the run weight of 100, so the post-run phase still has a small
	 * share.
	 */
	@Override
	public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
		// no work - small weight but not 0
		return 2;
	}
	
	/**
	 * Generate name of the BACKUP TAG from the current time, formatted by the discovery item type.
	 * @param discoveryItem
	 * @return
	 */
	private String generateBackupTag(OracleRmanDiscoveryItem discoveryItem) {
		// Windows tags use a dash between date and time plus a zone offset; other types get a
		// plain 14-digit timestamp. Both are prefixed with NBR_.
		String tagFormat = (OracleRmanDiscoveryItem.TYPE.WINDOWS == discoveryItem.getType()) ? "yyyyMMdd-HHmmssZ" : "yyyyMMddHHmmss";
		String savepointTime = DatetimeUtils.getCurrentDatetimeStr(tagFormat);
		return MessageFormat.format("NBR_{0}", savepointTime);
	}
	
	private void applyRetentionPolicy(OracleRmanDatabase database) {
		try {
			// The stop listener lets a stop request reach the retention command as well.
			ExecuteCommandResponse response = oracleRmanDatabaseService.applyDatabaseRetentionPolicy(database, getStopListener());
			
			if (response.isSuccess()) {
				alerter.l7info("oracle.rman.services.job.execution.savepoint.remove.success", database.getName());
			} else {
				alerter.l7error("oracle.rman.services.job.execution.savepoint.remove.failed", database.getName());
			}
		} catch (Exception ex) {
			// Exceptions are logged and not rethrown, so a retention problem cannot undo a
			// completed backup.
			alerter.error(ex);
		}
	}
	
	private DateTime getLastFullBackupDate(OracleRmanDatabase database) {
		return oracleRmanDatabaseService.getLastFullBackupDate(database);
	}
	
	@Override
	public LogicalStep.STEP getStartLogicalStep(int mainRunCounter, Job.TYPE jobType) {		
		// Both the start and the finish report DATA_TRANSFER, whatever the run counter or job
		// type.
		return LogicalStep.STEP.DATA_TRANSFER;
	}
	
	@Override
	public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
		return LogicalStep.STEP.DATA_TRANSFER;
	}
	
}
