package com.company.product.emulation.common.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.progress.DataTransferInfo;
import com.company.product.api.plugin.features.job.model.progress.UnfinishedJobStateInfo;

/**
 * Progress report of an emulated job that is still running: the bytes copied so far, the progress
 * in hundredths of a percent and the current state. A null message is stored as "".
 */
public class UnfinishedJobStateInfoImpl implements UnfinishedJobStateInfo, DataTransferInfo {
	private final long total, totalUncompressed;
	private final int progress;
	private final Job.JobState state;
	private final String msg;

	public UnfinishedJobStateInfoImpl(long total, long totalUncompressed, int progress, Job.JobState state, String msg) {
		this.total = total;
		this.totalUncompressed = totalUncompressed;
		this.progress = progress;
		this.state = state;
		this.msg = (msg == null) ? "" : msg;
	}

	@Override
	public Job.JobState getState() {
		return state;
	}

	public String getStateMessage() {
		return msg;
	}

	@Override
	public int getProgress() {
		return progress;
	}

	@Override
	public Long getTotalCopied() {
		return total;
	}

	@Override
	public Long getTotalCopiedUncompressed() {
		return totalUncompressed;
	}

	@Override
	public boolean isIncompleteSavepoint() {
		// Emulated savepoints always hold all of the source's data.
		return false;
	}
}
