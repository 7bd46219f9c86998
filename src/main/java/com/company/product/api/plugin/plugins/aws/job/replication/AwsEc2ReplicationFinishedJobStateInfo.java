package com.company.product.api.plugin.plugins.aws.job.replication;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

public interface AwsEc2ReplicationFinishedJobStateInfo extends FinishedJobStateInfo {
	Job.JobState getState();

	String getReplicaUuid();

	String getAmiId();

	String[] getSavepointUuid();

}
