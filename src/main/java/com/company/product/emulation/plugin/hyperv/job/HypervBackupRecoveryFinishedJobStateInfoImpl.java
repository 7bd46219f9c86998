package com.company.product.emulation.plugin.hyperv.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;

/**
 * Finished state of a backup recovery in one of two forms: the message constructor leaves the
 * recovered VM null, and the VM constructor always sets the message to "".
 */
public class HypervBackupRecoveryFinishedJobStateInfoImpl implements BackupRecoveryFinishedJobStateInfo {
	private long total, totalUncompressed;
	private String msg;
	private Job.JobState state;
	private JobObjectInfo vm;

	public HypervBackupRecoveryFinishedJobStateInfoImpl(long total, long totalUncompressed, Job.JobState state, String msg) {
		this.total = total;
		this.totalUncompressed = totalUncompressed;
		this.msg = msg;
		this.state = state;
	}

	public HypervBackupRecoveryFinishedJobStateInfoImpl(long total, long totalUncompressed, Job.JobState state, JobObjectInfo vm) {
		this.total = total;
		this.totalUncompressed = totalUncompressed;
		this.msg = "";
		this.state = state;
		this.vm = vm;
	}

	@Override
	public Job.JobState getState() {
		return state;
	}

	public String getStateMessage() {
		return msg;
	}

	@Override
	public String getRecoveredVmIdentifier() {
		return vm == null ? null : vm.getIdentifier();
	}

	public long getTotalCopied() {
		return total;
	}

	public long getTotalCopiedUncompressed() {
		return totalUncompressed;
	}
}
