package com.company.product.emulation.common.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.VmBackupFinishedJobStateInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

/**
 * End state of an emulated backup: the backup object holding only the savepoint of the run and the
 * bytes copied, or only the state when the run stopped.
 */
public class BackupFinishedJobStateInfoImpl implements VmBackupFinishedJobStateInfo {
	private final AbstractPluginBackupObject bo;
	private final long total;
	private final long totalUncompressed;
	private final Job.JobState state;

	public BackupFinishedJobStateInfoImpl(AbstractPluginBackupObject bo, long total, long totalUncompressed, Job.JobState state) {
		this.bo = bo;
		this.total = total;
		this.totalUncompressed = totalUncompressed;
		this.state = state;
	}

	@Override
	public AbstractPluginBackupObject getBackupObject() {
		return bo;
	}

	public long getTotalCopied() {
		return total;
	}

	public long getTotalCopiedUncompressed() {
		return totalUncompressed;
	}

	@Override
	public Job.JobState getState() {
		return state;
	}
}
