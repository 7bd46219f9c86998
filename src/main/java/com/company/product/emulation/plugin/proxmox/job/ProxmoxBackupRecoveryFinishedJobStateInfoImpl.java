/*
 * Holds the finished state of a backup recovery for the job progress listener: copied and
 * uncompressed byte totals, a job state, and either a message or the recovered VM. The message
 * constructor leaves vm null, so getRecoveredVmIdentifier returns null; the service uses it on the
 * stopped path with zero totals. The VM constructor always stores an empty message and is used for
 * a successful recovery.
 */
package com.company.product.emulation.plugin.proxmox.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;

public class ProxmoxBackupRecoveryFinishedJobStateInfoImpl implements BackupRecoveryFinishedJobStateInfo {
	private long total, totalUncompressed;
	private String msg;
	private Job.JobState state;
	private JobObjectInfo vm;
	
	public ProxmoxBackupRecoveryFinishedJobStateInfoImpl(long total, long totalUncompressed, Job.JobState state, String msg) {
		this.total = total;
		this.totalUncompressed = totalUncompressed;
		this.msg = msg;
		this.state = state;
	}
	
	public ProxmoxBackupRecoveryFinishedJobStateInfoImpl(long total, long totalUncompressed, Job.JobState state, JobObjectInfo vm) {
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
		return vm==null ? null : vm.getIdentifier();
	}

	public long getTotalCopied() {
		return total;
	}

	public long getTotalCopiedUncompressed() {
		return totalUncompressed;
	}

}
