package com.company.product.emulation.plugin.aws.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/**
 * Result of an EC2 backup recovery: the recovered instance (null when none was), the bytes copied
 * and the final state.
 */
public class AwsEc2BackupRecoveryFinishedJobStateInfoImpl implements FinishedJobStateInfo {
	private final String recoveredInstanceId;
	private final long total, totalUncompressed;
	private final Job.JobState state;
	private final String msg;

	public AwsEc2BackupRecoveryFinishedJobStateInfoImpl(String recoveredInstanceId, long total, long totalUncompressed,
			Job.JobState state, String msg) {
		this.recoveredInstanceId = recoveredInstanceId;
		this.total = total;
		this.totalUncompressed = totalUncompressed;
		this.state = state;
		this.msg = msg;
	}

	public String getRecoveredInstanceId() {
		return recoveredInstanceId;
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

	public String getStateMessage() {
		return msg;
	}
}
