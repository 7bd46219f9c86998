package com.company.product.services.job.run.jobRunner.reporting;

import org.joda.time.DateTime;

/**
 * One data copy report of a job object: the totals copied so far, across all attempts, and the
 * part of them copied by earlier attempts.
 */
public class JobObjectDataCopyReport {
	private final DateTime reportTime;
	private final boolean dataCopyFinished;
	private final Long totalDataCopied;
	private final Long totalDataCopiedUncompressed;
	private final Long totalDataCopiedPrevious;
	private final Long totalDataCopiedUncompressedPrevious;

	public JobObjectDataCopyReport(DateTime reportTime, boolean dataCopyFinished, Long totalDataCopied, Long totalDataCopiedUncompressed,
			Long totalDataCopiedPrevious, Long totalDataCopiedUncompressedPrevious) {
		this.reportTime = reportTime;
		this.dataCopyFinished = dataCopyFinished;
		this.totalDataCopied = totalDataCopied;
		this.totalDataCopiedUncompressed = totalDataCopiedUncompressed;
		this.totalDataCopiedPrevious = totalDataCopiedPrevious;
		this.totalDataCopiedUncompressedPrevious = totalDataCopiedUncompressedPrevious;
	}

	public DateTime getReportTime() {
		return reportTime;
	}

	public boolean isDataCopyFinished() {
		return dataCopyFinished;
	}

	public Long getTotalDataCopied() {
		return totalDataCopied;
	}

	public Long getTotalDataCopiedUncompressed() {
		return totalDataCopiedUncompressed;
	}

	public Long getTotalDataCopiedPrevious() {
		return totalDataCopiedPrevious;
	}

	public Long getTotalDataCopiedUncompressedPrevious() {
		return totalDataCopiedUncompressedPrevious;
	}
}
