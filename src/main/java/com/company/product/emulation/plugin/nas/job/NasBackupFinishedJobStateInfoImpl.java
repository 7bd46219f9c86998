package com.company.product.emulation.plugin.nas.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.VmBackupFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.nas.model.NasPluginBackupObject;

/**
 * End state of an emulated NAS share backup: the backup object with the savepoint of the run and
 * the bytes copied, or only the state when the run stopped.
 */
public class NasBackupFinishedJobStateInfoImpl implements VmBackupFinishedJobStateInfo {
	private final NasPluginBackupObject bo;
	private final Long copied;
	private final Long copiedUncompressed;
	private final Job.JobState state;

	public NasBackupFinishedJobStateInfoImpl(NasPluginBackupObject bo, Long copied, Long copiedUncompressed, Job.JobState state) {
		this.bo = bo;
		this.copied = copied;
		this.copiedUncompressed = copiedUncompressed;
		this.state = state;
	}

	@Override
	public NasPluginBackupObject getBackupObject() {
		return bo;
	}

	public Long getTotalCopied() {
		return copied;
	}

	public Long getTotalCopiedUncompressed() {
		return copiedUncompressed;
	}

	@Override
	public Job.JobState getState() {
		return state;
	}
}
