package com.company.product.emulation.plugin.aws.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.plugins.aws.job.recovery.instance.AwsEc2InstanceRecoveryFinishedJobStateInfo;

/**
 * Result of an EC2 instance recovery from a replica: the final state, its message and the
 * recovered instance (null when none was made).
 */
public class AwsEc2InstanceRecoveryFinishedJobStateInfoImpl implements AwsEc2InstanceRecoveryFinishedJobStateInfo {
	private final Job.JobState state;
	private final String msg;
	private final String recoveredInstanceId;

	public AwsEc2InstanceRecoveryFinishedJobStateInfoImpl(Job.JobState state, String msg, String recoveredInstanceId) {
		this.state = state;
		this.msg = msg;
		this.recoveredInstanceId = recoveredInstanceId;
	}

	@Override
	public Job.JobState getState() {
		return state;
	}

	public String getStateMessage() {
		return msg;
	}

	public String getRecoveredInstanceId() {
		return recoveredInstanceId;
	}
}
