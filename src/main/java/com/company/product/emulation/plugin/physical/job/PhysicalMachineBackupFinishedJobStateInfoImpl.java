package com.company.product.emulation.plugin.physical.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.VmBackupFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginBackupObject;

/**
 * Backup result in two forms: state-only (used when stopped), where the object and savepoint array
 * stay null and the counts stay 0, and the full form, which is always SUCCEEDED.
 */
public class PhysicalMachineBackupFinishedJobStateInfoImpl implements VmBackupFinishedJobStateInfo {
	private PhysicalPluginBackupObject bo;
	private long copied, copiedUncompressed;
	private String[] spUuid;
	private Job.JobState state;

	public PhysicalMachineBackupFinishedJobStateInfoImpl(Job.JobState state) {
		this.state = state;
	}

	public PhysicalMachineBackupFinishedJobStateInfoImpl(PhysicalPluginBackupObject bo, long copied, long copiedUncompressed, String[] spUuid) {
		this.bo = bo;
		this.copied = copied;
		this.copiedUncompressed = copiedUncompressed;
		this.spUuid = spUuid;
		this.state = Job.JobState.SUCCEEDED;
	}

	@Override
	public PhysicalPluginBackupObject getBackupObject() {
		return bo;
	}

	public long getTotalCopied() {
		return copied;
	}

	public long getTotalCopiedUncompressed() {
		return copiedUncompressed;
	}

	/**
	 * Null in the state-only form, otherwise a one-element array holding the new savepoint UUID.
	 */
	public String[] getSavepointUuid() {
		return spUuid;
	}

	@Override
	public Job.JobState getState() {
		return state;
	}

	public String getStateMessage() {
		return "";
	}
}
