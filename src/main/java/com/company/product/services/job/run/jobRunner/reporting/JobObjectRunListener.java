package com.company.product.services.job.run.jobRunner.reporting;

import com.company.product.api.plugin.features.job.model.LogicalStepInfo;
import com.company.product.api.plugin.features.job.model.progress.BottleneckStageStats;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * An object run part of JobRunListener
 */
public class JobObjectRunListener {

	/**
	 * Every call that goes to the run statistics or the step service passes this id, so all
	 * reports from this object are tied to one execution step. It is not checked for null.
	 */
	protected Long jobExecutionStepId;
	protected ProgressListener progressListener;
	protected StepStateListener stepStateListener;
	protected JobRunStatistics jobRunStatistics;
	protected StepTransportModeListener stepTransportModeListener;
	protected JobExecutionStepService jobExecutionStepService;


	public JobObjectRunListener(Long jobExecutionStepId, ProgressListener progressListener,
			StepStateListener stepStateListener, JobRunStatistics jobRunStatistics,
			StepTransportModeListener stepTransportModeListener,
			JobExecutionStepService jobExecutionStepService) {
		this.jobExecutionStepId = jobExecutionStepId;
		this.progressListener = progressListener;
		this.stepStateListener = stepStateListener;
		this.jobRunStatistics = jobRunStatistics;
		this.stepTransportModeListener = stepTransportModeListener;
		this.jobExecutionStepService = jobExecutionStepService;
	}

	/**
	 * Returns a ProgressListener to listen on job progress
	 * <p></p>
	 * @return ProgressListener to listen on job progress
	 */
	public ProgressListener getProgressListener() {
		return progressListener;
	}

	/**
	 * Reports the transporters to be used at the source and target infrastructure respectively for data copy
	 * and updates them in the step info
	 * <p></p>
	 * @param source transporterHost to be used at sourceInfra for data copy
	 * @param target transporterHost to be used at targetInfra for data copy
	 */
	public void reportUsedTransporters(TransporterHost source, TransporterHost target) {
		// Both hosts must be non-null. The statistics receive the hosts before getId() is called
		// on either one, so a null host fails only after the statistics have been updated.
		jobRunStatistics.reportUsedTransporters(source, target);
		jobExecutionStepService.reportUsedTransporters(jobExecutionStepId, source.getId(), target.getId());
	}

	/**
	 * Reports the transporters to be used at the source and target infrastructure respectively for data copy
	 * and updates them in the step info
	 * <p></p>
	 * @param sourceTransporterId id of the transporter to be used at sourceInfra for data copy
	 * @param targetTransporterId id of the transporter to be used at targetInfra for data copy
	 */
	public void reportUsedTransporters(Long sourceTransporterId, Long targetTransporterId) {
		// Both targets receive the same ids unchanged. Unlike the host overload, null ids reach
		// both calls without failing here.
		jobRunStatistics.reportUsedTransporters(sourceTransporterId, targetTransporterId);
		jobExecutionStepService.reportUsedTransporters(jobExecutionStepId, sourceTransporterId, targetTransporterId);
	}

	/**
	 * Reports the change on key fields of the job being processed
	 * <p></p>
	 * @param type Type of the change applied
	 */
	public void reportChangeApplied(JobRunStatistics.JOB_CHANGE_TYPE type) {
		jobRunStatistics.reportChangeApplied(jobExecutionStepId, type);
	}

	/**
	 * Reports the object data copy that is done for an individual job's object given the sum of data copied across 
	 * all child tasks of the job object.
	 * <p>
	 * If child tasks are not finished, <i>dataCopyFinished</i> will be set to false
	 * <p>
	 * 
	 * @param reportTime time at which the copy progress is reported
	 * @param dataCopyFinished set to true if all child tasks have finished
	 * @param totalDataCopied Current amount of COMPRESSED data copied across all child tasks of an object
	 * @param totalDataCopiedUncompressed Current amount of UNCOMPRESSED data copied across all child tasks of an object
	 * @param totalDataCopiedPrevious Last amount of COMPRESSED data copied across all child tasks of an object
	 * @param totalDataCopiedUncompressedPrevious Last amount of UNCOMPRESSED data copied across all child tasks of an object
	 * @param incompleteSavepoint currently not used
	 */
	public void reportObjectDataCopy(DateTime reportTime, boolean dataCopyFinished, Long totalDataCopied,
			Long totalDataCopiedUncompressed, Long totalDataCopiedPrevious, Long totalDataCopiedUncompressedPrevious,
			boolean incompleteSavepoint) {

		// Current and previous totals travel together, so the receiver can work out the increment.
		// For example, 500 and 300 give 200 since the last report. The incompleteSavepoint flag is
		// not part of the report.
		final JobObjectDataCopyReport report = new JobObjectDataCopyReport(reportTime, dataCopyFinished,
				totalDataCopied, totalDataCopiedUncompressed, totalDataCopiedPrevious,
				totalDataCopiedUncompressedPrevious);
		jobRunStatistics.reportJobObjectDataCopy(jobExecutionStepId, report);
	}

	/**
	 * Reports the progress of the job being run
	 * <p></p>
	 * @param progress Progress of the job between 0-100
	 */
	public void reportProgress(int progress) {
		// The value is passed on as is. Nothing here enforces the 0-100 range.
		progressListener.report(progress);
	}

	/**
	 * Reports the state of the job object being run
	 * <p></p>
	 * @param state The state of the job object being run
	 */
	public void reportState(JobExecutionStep.STATE state) {
		// Calls to the state listener carry no step id. That listener is given per object at
		// construction.
		stepStateListener.reportJobObjectState(state);
	}

	/**
	 * Yield the object gate if necessary; i.e. if another object run has a dependency on this one
	 * <p></p>
	 * Should only be invoked if the job's state has been set to {@link JobExecutionStep.STATE#RUNNING} and the object
	 * table reporting has been finished. Otherwise the behavior of the underlying object gate mechanism remains undefined.
	 * <p></p>
	 * @return Yield information with run ordering details, if yielded, null otherwise
	 */
	public ObjectGateYield yieldObjectGateWhileBlocking() {
		// A null result means the gate was not yielded, so callers must check it before reading
		// ordering details.
		return stepStateListener.yieldObjectGateWhileBlocking();
	}

	/**
	 * Yield the object gate while waiting for a SORT_ORDER_KEY to become available.
	 * <p></p>
	 * Always attempts to yield the gate; i.e. if not other object remains blocking this one
	 * <p></p>
	 * Should only be invoked if the job's state has been set to {@link JobExecutionStep.STATE#RUNNING} and the object
	 * table reporting has been finished. Otherwise the behavior of the underlying object gate mechanism remains undefined.
	 * <p></p>
	 * @return Yield information with run ordering details, if yielded, null otherwise
	 */
	public ObjectGateYield yieldObjectGateForOrderedWait() {
		// A null result means the gate was not yielded, even though a yield is always attempted.
		return stepStateListener.yieldObjectGateForOrderedWait();
	}

	/**
	 * Reports the transport modes used at the source or the target side
	 * <p></p>
	 * @param transportModes transport modes in use
	 * @param isSource true if reported from the source side, false if from the target side
	 */
	public void reportTransportModes(Set<JobOptions.TRANSPORTER_MODE> transportModes, boolean isSource) {
		stepTransportModeListener.reportTransportModes(transportModes, isSource);
	}

	/**
	 * Reports the logical transport steps that transporters need to perform during the job object processing
	 * <p></p>
	 * @param logicalStepsInfo logical steps to report
	 * @return true if report can be continued, false if it should be cancelled
	 */
	public boolean reportTransportLogicalStep(List<LogicalStepInfo> logicalStepsInfo) {
		// The listener decides on cancellation, and its answer is returned unchanged.
		return stepStateListener.reportJobObjectLogicalStep(logicalStepsInfo);
	}

	/**
	 * Processes the finish of a task associated with the run of this object.
	 * <p></p>
	 * @param finishTime Time at which the task has finished
	 */
	public void processChildDataCopyFinish(DateTime finishTime) {
		// This is keyed by the step id, so child finishes from different objects in the same run
		// stay apart.
		jobRunStatistics.processChildDataCopyFinish(jobExecutionStepId, finishTime);
	}

	/**
	 * Reports the bottleneck stage statistics to the job execution step service.
	 * <p></p>
	 * @param stats The bottleneck stage statistics.
	 */
	public void reportBottleneckStageStats(BottleneckStageStats stats) {
		// Final stats go to the step service. Live stats, in the method below, go to the run
		// statistics instead.
		jobExecutionStepService.reportBottleneckStageStats(jobExecutionStepId, stats);
	}

	/**
	 * Reports live bottleneck stage statistics to the job run statistics.
	 * 
	 * @param stats The live bottleneck stage statistics.
	 * 
	 */
	public void reportLiveBottleneckStageStats(BottleneckStageStats stats) {
		// Live stats go to the run statistics and never reach the step service.
		jobRunStatistics.reportLiveBottleneckStageStats(jobExecutionStepId, stats);
	}

}
