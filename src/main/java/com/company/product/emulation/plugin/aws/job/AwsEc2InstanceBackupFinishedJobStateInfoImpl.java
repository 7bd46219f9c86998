package com.company.product.emulation.plugin.aws.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.VmBackupFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.aws.repository.model.AwsPluginBackupObject;

/**
 * Backup result in two forms: state-only (used when stopped), where the object and savepoint array
 * stay null and the counts stay 0, and the full form, which is always SUCCEEDED.
 */
public class AwsEc2InstanceBackupFinishedJobStateInfoImpl implements VmBackupFinishedJobStateInfo {
	private AwsPluginBackupObject bo;
	private long copied, copiedUncompressed;
	private String[] spUuid;
	private Job.JobState state;

	public AwsEc2InstanceBackupFinishedJobStateInfoImpl(Job.JobState state) {
		this.state = state;
	}

	public AwsEc2InstanceBackupFinishedJobStateInfoImpl(AwsPluginBackupObject bo, long copied, long copiedUncompressed, String[] spUuid) {
		this.bo = bo;
		this.copied = copied;
		this.copiedUncompressed = copiedUncompressed;
		this.spUuid = spUuid;
		this.state = Job.JobState.SUCCEEDED;
	}

	@Override
	public AwsPluginBackupObject getBackupObject() {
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
