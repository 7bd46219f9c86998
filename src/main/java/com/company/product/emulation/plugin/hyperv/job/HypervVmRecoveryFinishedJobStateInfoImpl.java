package com.company.product.emulation.plugin.hyperv.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.vm.VmRecoveryFinishedJobStateInfo;

/**
 * Immutable result of a VM revert. A null message is stored as "", so getStateMessage never
 * returns null.
 */
public class HypervVmRecoveryFinishedJobStateInfoImpl implements VmRecoveryFinishedJobStateInfo {
	private final Job.JobState state;
	private final String msg;
	private final long total, totalUncompressed;

	public HypervVmRecoveryFinishedJobStateInfoImpl(long total, long totalUncompressed, Job.JobState state, String msg) {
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
