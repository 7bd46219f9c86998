package com.company.product.emulation.plugin.vmware.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.vmware.vim25.mo.VirtualMachine;

/**
 * Finished state of a backup recovery in one of two forms: the message constructor leaves the
 * recovered VM null, and the VM constructor always sets the message to "".
 */
public class VmwareBackupRecoveryFinishedJobStateInfoImpl implements BackupRecoveryFinishedJobStateInfo {
	private long total, totalUncompressed;
	private String msg;
	private Job.JobState state;
	private VirtualMachine vm;

	public VmwareBackupRecoveryFinishedJobStateInfoImpl(long total, long totalUncompressed, Job.JobState state, String msg) {
		this.total = total;
		this.totalUncompressed = totalUncompressed;
		this.msg = msg;
		this.state = state;
	}

	public VmwareBackupRecoveryFinishedJobStateInfoImpl(long total, long totalUncompressed, Job.JobState state, VirtualMachine vm) {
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
		return vm == null ? null : vm.getMOR().getValue();
	}

	public long getTotalCopied() {
		return total;
	}

	public long getTotalCopiedUncompressed() {
		return totalUncompressed;
	}
}
