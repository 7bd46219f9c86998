package com.company.product.services.job.run.jobRunner.reporting;

import com.company.product.services.job.executionStep.model.JobExecutionStep.STATE;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics.JOB_CHANGE_TYPE;
import com.company.product.utils.DatetimeUtils;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

/**
 * What the run statistics know about one execution step while the job runs: its state, the data
 * copy reports of its job object, when its copy started and ended, its bandwidth limit and the job
 * changes applied to it. Callers hold the statistics lock.
 */
public class StepRuntimeInfo {
	private STATE state;
	private List<JobObjectDataCopyReport> jobObjectDataCopyReports;
	private Map<JOB_CHANGE_TYPE, Boolean> appliedChanges;
	private DateTime dataCopyStartTime;
	private DateTime dataCopyEndTime;
	private DateTime childDataCopyEndTime;
	private Long bandwidthLimit;

	public StepRuntimeInfo(STATE state) {
		this.state = state;
	}

	public STATE getState() {
		return state;
	}

	public void setState(STATE state) {
		this.state = state;
	}

	public List<JobObjectDataCopyReport> getJobObjectDataCopyReports() {
		return jobObjectDataCopyReports;
	}

	public StepRuntimeInfo setJobObjectDataCopyReports(List<JobObjectDataCopyReport> jobObjectDataCopyReports) {
		this.jobObjectDataCopyReports = jobObjectDataCopyReports;
		return this;
	}

	/**
	 * The first report starts the step's copy time.
	 */
	public void addJobObjectDataCopyReport(JobObjectDataCopyReport report) {
		if (dataCopyStartTime == null) {
			dataCopyStartTime = report.getReportTime();
		}
		jobObjectDataCopyReports.add(report);
	}

	public Map<JOB_CHANGE_TYPE, Boolean> getAppliedChanges() {
		return appliedChanges;
	}

	public StepRuntimeInfo setAppliedChanges(Map<JOB_CHANGE_TYPE, Boolean> appliedChanges) {
		this.appliedChanges = appliedChanges;
		return this;
	}

	public DateTime getDataCopyStartTime() {
		return dataCopyStartTime;
	}

	public void setDataCopyEndTime(DateTime dataCopyEndTime) {
		this.dataCopyEndTime = dataCopyEndTime;
	}

	public void resetDataCopyEndTime() {
		this.dataCopyEndTime = null;
	}

	public boolean isDataCopyFinished() {
		return dataCopyEndTime != null;
	}

	public boolean isDataCopyInProgress() {
		return dataCopyStartTime != null && dataCopyEndTime == null;
	}

	/**
	 * When the last child task of the job object finished copying.
	 */
	public DateTime getChildDataCopyEndTime() {
		return childDataCopyEndTime;
	}

	public void processChildDataCopyFinish(DateTime finishTime) {
		this.childDataCopyEndTime = finishTime;
	}

	/**
	 * The step goes back to waiting for a retry: its copy time starts again with the next report.
	 * The reports are kept, since their totals include the earlier attempts.
	 */
	public void waitForRetrying() {
		dataCopyStartTime = null;
		dataCopyEndTime = null;
		childDataCopyEndTime = null;
	}

	public Long getBandwidthLimit() {
		return bandwidthLimit;
	}

	public void setBandwidthLimit(Long bandwidthLimit) {
		this.bandwidthLimit = bandwidthLimit;
	}

	/**
	 * Seconds from the start of the copy to its end, or to now while it runs; null before it
	 * started.
	 */
	public Long getCurrentDataCopyDuration() {
		if (dataCopyStartTime == null) {
			return null;
		}
		DateTime end = dataCopyEndTime != null ? dataCopyEndTime : DatetimeUtils.getCurrentDatetime();
		return (long) Seconds.secondsBetween(dataCopyStartTime, end).getSeconds();
	}

	/**
	 * Uncompressed bytes per second over the current copy time; 0 before any time has passed.
	 */
	public Long getCurrentSpeed() {
		Long duration = getCurrentDataCopyDuration();
		if (duration == null || duration == 0) {
			return 0L;
		}
		return (getTotalDataCopiedUncompressed() - getTotalDataCopiedUncompressedPrevious()) / duration;
	}

	public Long getTotalDataCopied() {
		JobObjectDataCopyReport last = getLastReport();
		return last == null || last.getTotalDataCopied() == null ? 0L : last.getTotalDataCopied();
	}

	public Long getTotalDataCopiedUncompressed() {
		JobObjectDataCopyReport last = getLastReport();
		return last == null || last.getTotalDataCopiedUncompressed() == null ? 0L : last.getTotalDataCopiedUncompressed();
	}

	/**
	 * The part of the total copied by the last attempt only.
	 */
	public Long getTotalDataCopiedLastRetry() {
		JobObjectDataCopyReport last = getLastReport();
		return last == null || last.getTotalDataCopiedPrevious() == null ? getTotalDataCopied() : getTotalDataCopied() - last.getTotalDataCopiedPrevious();
	}

	public Long getTotalDataCopiedUncompressedLastRetry() {
		return getTotalDataCopiedUncompressed() - getTotalDataCopiedUncompressedPrevious();
	}

	private long getTotalDataCopiedUncompressedPrevious() {
		JobObjectDataCopyReport last = getLastReport();
		return last == null || last.getTotalDataCopiedUncompressedPrevious() == null ? 0L : last.getTotalDataCopiedUncompressedPrevious();
	}

	private JobObjectDataCopyReport getLastReport() {
		return jobObjectDataCopyReports == null || jobObjectDataCopyReports.isEmpty() ? null
				: jobObjectDataCopyReports.get(jobObjectDataCopyReports.size() - 1);
	}
}
