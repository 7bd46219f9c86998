package com.company.product.emulation.plugin.vmware.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/**
 * Immutable result of a VM revert. A null message is stored as "", so getStateMessage never
 * returns null.
 */
public class VmwareVmRecoveryFinishedJobStateInfoImpl implements FinishedJobStateInfo {
	private final Job.JobState state;
	private final String msg;
	private final long total, totalUncompressed;

	public VmwareVmRecoveryFinishedJobStateInfoImpl(long total, long totalUncompressed, Job.JobState state, String msg) {
		this.total = total;
		this.totalUncompressed = totalUncompressed;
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

	public long getTotalCopied() {
		return total;
	}

	public long getTotalCopiedUncompressed() {
		return totalUncompressed;
	}
}
