/*
 * Base class for tape-backed backup copy data copy actions, giving subclasses injected tape,
 * scheduling, bandwidth, settings and alerting services plus three shared helpers. The helpers map
 * a job object action result to a tape job event type, read the tape resource state for a run
 * context through the repository-to-tape job service, and pull a finished backup copy state out of
 * a data copy response. They hold no state of their own, so subclasses may call them in any order.
 */
package com.company.product.services.job.run.processing.action.jobObject.tape;

import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyFinishedJobStateInfo;
import com.company.product.services.event.core.model.AbstractTapeJobEvent;
import com.company.product.services.event.mining.EventDataMiningService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.management.core.scheduling.JobSchedulingService;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.tape.TapeResourceState;
import com.company.product.services.job.run.processing.action.jobObject.BackupCopyDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.bandwidth.JobRunAllocateBandwidthService;
import com.company.product.services.job.run.processing.service.tape.BackupCopyRepositoryToTapeJobService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.device.library.core.TapeLibraryService;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractTapeBackupCopyDataCopy extends BackupCopyDataCopy {

	/**
	 * The qualifier picks the Alerter bean named AlerterTape when more than one Alerter bean
	 * exists.
	 */
	@Autowired
	@Qualifier("AlerterTape")
	protected Alerter alerterTape;

	@Autowired
	@Qualifier("SettingsService")
	protected SettingsService settingsService;

	@Autowired
	protected TapeCartridgeService tapeCartridgeService;

	@Autowired
	protected TapeLibraryService tapeLibraryService;

	@Autowired
	protected JobExecutionStepService jobExecutionStepService;

	@Autowired
	protected EventDataMiningService eventDataMiningService;

	@Autowired
	protected BackupCopyRepositoryToTapeJobService backupCopyRepositoryToTapeJobService;

	@Autowired
	protected JobSchedulingService jobSchedulingService;

	@Autowired
	protected JobRunAllocateBandwidthService jobRunAllocateBandwidthService;

	/**
	 * OK, FAILED and STOPPED map to the event type of the same name; any other result value falls
	 * through to the default and is reported as OK.
	 */
	protected AbstractTapeJobEvent.TYPE convertJobResponseToEventType(RunJobObjectActionResponse response) {
		switch (response.getResult()) {
			case OK:
				return AbstractTapeJobEvent.TYPE.OK;
			case FAILED:
				return AbstractTapeJobEvent.TYPE.FAILED;
			case STOPPED:
				return AbstractTapeJobEvent.TYPE.STOPPED;
			default:
				return AbstractTapeJobEvent.TYPE.OK;
		}
	}

	/**
	 * Delegates to the repository-to-tape job service, which looks the state up from the job
	 * object run context; nothing is cached here.
	 */
	protected TapeResourceState getTapeJobState(JobObjectRunContext jobObjectRunContext) {
		return backupCopyRepositoryToTapeJobService.getTapeState(jobObjectRunContext);
	}

	/**
	 * Returns the response's last plugin job state cast to BackupCopyFinishedJobStateInfo, or null
	 * when there is no last state or it has another type, so callers must handle null.
	 */
	protected BackupCopyFinishedJobStateInfo getJobStateOnFailedResponse(RunDataCopyResponse runDataCopyResponse) {
		if (runDataCopyResponse.getLastPluginJobState() == null
			|| !(runDataCopyResponse.getLastPluginJobState() instanceof BackupCopyFinishedJobStateInfo)) {
			return null;
		}
		return ((BackupCopyFinishedJobStateInfo) runDataCopyResponse.getLastPluginJobState());
	}

}
