package com.company.product.api.plugin.plugins.aws.job.recovery.instance;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.plugins.aws.common.AwsAccountInfo;
import com.company.product.api.plugin.plugins.aws.job.common.Ec2AmiInfo;

/**
 * Launches an EC2 instance from a replica AMI, at one of its recovery points (its snapshot set).
 */
public interface AwsEc2InstanceRecoveryJob extends Job {
	AwsAccountInfo getAccountInfo();

	Ec2AmiInfo getSourceAmi();

	/**
	 * The recovery point to launch from, null for the latest one.
	 */
	String getSourceSavepointIdentifier();

	String getTargetInstanceName();

	String getTargetInstanceType();

	/**
	 * The key pair to launch with, null for none.
	 */
	String getTargetKeyPairName();
}
