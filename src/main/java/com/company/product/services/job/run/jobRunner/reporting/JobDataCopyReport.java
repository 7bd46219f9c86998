package com.company.product.services.job.run.jobRunner.reporting;

import org.joda.time.DateTime;

/**
 * A data copy report of the whole job: the totals copied by all job objects at the report time,
 * the average speed over the reported range in bytes per second, and the range's length in
 * seconds.
 */
public class JobDataCopyReport {
	private final DateTime reportTime;
	private final boolean dataCopyInProgress;
	private final long totalDataCopied;
	private final long totalDataCopiedUncompressed;
	private final long averageSpeed;
	private final long dataCopyDuration;

	public JobDataCopyReport(DateTime reportTime, boolean dataCopyInProgress, long totalDataCopied, long totalDataCopiedUncompressed,
			long averageSpeed, long dataCopyDuration) {
		this.reportTime = reportTime;
		this.dataCopyInProgress = dataCopyInProgress;
		this.totalDataCopied = totalDataCopied;
		this.totalDataCopiedUncompressed = totalDataCopiedUncompressed;
		this.averageSpeed = averageSpeed;
		this.dataCopyDuration = dataCopyDuration;
	}

	public DateTime getReportTime() {
		return reportTime;
	}

	public boolean isDataCopyInProgress() {
		return dataCopyInProgress;
	}

	public long getTotalDataCopied() {
		return totalDataCopied;
	}

	public long getTotalDataCopiedUncompressed() {
		return totalDataCopiedUncompressed;
	}

	public long getAverageSpeed() {
		return averageSpeed;
	}

	public long getDataCopyDuration() {
		return dataCopyDuration;
	}
}
