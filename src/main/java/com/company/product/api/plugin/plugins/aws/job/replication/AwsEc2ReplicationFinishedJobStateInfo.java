package com.company.product.api.plugin.plugins.aws.job.replication;

import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/**
 * The last report of an EC2 replication job: the replica instance, its image and its savepoints.
 */
public interface AwsEc2ReplicationFinishedJobStateInfo extends FinishedJobStateInfo {

	String getReplicaUuid();

	String getAmiId();

	String[] getSavepointUuid();
}
