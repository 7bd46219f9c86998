package com.company.product.services.job.run.jobRunner.reporting;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;

/**
 * Reports for one job object whose data is copied by several child tasks in turn (one per
 * savepoint). Each child reports its own totals; this listener adds the totals of the children
 * already finished, so the job object's figures keep growing. A child's final report does not end
 * the job object's copy; only {@link #finishDataCopy()} or {@link #skipStepDataCopy()} does.
 */
public class AggregatedJobObjectRunListener extends JobObjectRunListener {
	private final Alerter alerter;
	private final int childTaskCount;

	private int finishedChildTaskCount;
	private long finishedTotalDataCopied;
	private long finishedTotalDataCopiedUncompressed;
	private long currentTotalDataCopied;
	private long currentTotalDataCopiedUncompressed;

	public AggregatedJobObjectRunListener(Alerter alerter, JobObjectRunListener jobObjectRunListener, int childTaskCount) {
		super(jobObjectRunListener.jobExecutionStepId, jobObjectRunListener.progressListener, jobObjectRunListener.stepStateListener,
				jobObjectRunListener.jobRunStatistics, jobObjectRunListener.stepTransportModeListener,
				jobObjectRunListener.jobExecutionStepService);
		this.alerter = alerter;
		this.childTaskCount = childTaskCount;
	}

	/**
	 * Progress of the next child task goes to the given listener, which covers that child's span.
	 */
	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	@Override
	public void reportObjectDataCopy(DateTime reportTime, boolean dataCopyFinished, Long totalDataCopied, Long totalDataCopiedUncompressed,
			Long totalDataCopiedPrevious, Long totalDataCopiedUncompressedPrevious, boolean incompleteSavepoint) {
		this.currentTotalDataCopied = totalDataCopied == null ? 0L : totalDataCopied;
		this.currentTotalDataCopiedUncompressed = totalDataCopiedUncompressed == null ? 0L : totalDataCopiedUncompressed;
		super.reportObjectDataCopy(reportTime, false,
				this.finishedTotalDataCopied + this.currentTotalDataCopied,
				this.finishedTotalDataCopiedUncompressed + this.currentTotalDataCopiedUncompressed,
				this.finishedTotalDataCopied + (totalDataCopiedPrevious == null ? 0L : totalDataCopiedPrevious),
				this.finishedTotalDataCopiedUncompressed + (totalDataCopiedUncompressedPrevious == null ? 0L : totalDataCopiedUncompressedPrevious),
				incompleteSavepoint);
	}

	/**
	 * One child task is done; its totals become part of the base the next children add to.
	 */
	public void finishChildTask() {
		this.finishedChildTaskCount++;
		this.finishedTotalDataCopied += this.currentTotalDataCopied;
		this.finishedTotalDataCopiedUncompressed += this.currentTotalDataCopiedUncompressed;
		this.currentTotalDataCopied = 0L;
		this.currentTotalDataCopiedUncompressed = 0L;
		this.alerter.l7info("services.jobrunner.jo.action.child.task.finished", this.finishedChildTaskCount, this.childTaskCount);
	}

	/**
	 * Ends the job object's copy with the totals of all its children.
	 */
	public void finishDataCopy() {
		long totalDataCopied = this.finishedTotalDataCopied + this.currentTotalDataCopied;
		long totalDataCopiedUncompressed = this.finishedTotalDataCopiedUncompressed + this.currentTotalDataCopiedUncompressed;
		super.reportObjectDataCopy(DatetimeUtils.getCurrentDatetime(), true, totalDataCopied, totalDataCopiedUncompressed,
				this.finishedTotalDataCopied, this.finishedTotalDataCopiedUncompressed, false);
	}

	/**
	 * Ends the job object's copy without any data, for a job object none of whose children copied.
	 */
	public void skipStepDataCopy() {
		this.jobRunStatistics.skipStepDataCopy();
	}
}
