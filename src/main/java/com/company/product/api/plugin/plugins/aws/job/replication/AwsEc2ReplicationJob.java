package com.company.product.api.plugin.plugins.aws.job.replication;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.plugins.aws.common.AwsAccountInfo;
import com.company.product.api.plugin.plugins.aws.job.common.Ec2AmiInfo;
import com.company.product.api.plugin.plugins.aws.job.common.Ec2InstanceInfo;

/**
 * Replicates an EC2 instance to an AMI (its replica) in the target account and region. A retry
 * names the AMI that an earlier attempt made, so it is updated rather than made again.
 */
public interface AwsEc2ReplicationJob extends Job {
	AwsAccountInfo getSourceAccountInfo();

	AwsAccountInfo getTargetAccountInfo();

	Ec2InstanceInfo getSourceVm();

	/**
	 * The replica AMI made by an earlier run, null on the first one.
	 */
	Ec2AmiInfo getTargetAmi();

	String getTargetAmiName();

	void setTargetAmi(Ec2AmiInfo ec2AmiInfo);

}
