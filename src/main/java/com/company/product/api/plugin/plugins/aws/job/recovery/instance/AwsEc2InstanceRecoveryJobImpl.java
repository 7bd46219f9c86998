package com.company.product.api.plugin.plugins.aws.job.recovery.instance;

import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.plugins.aws.common.AwsAccountInfo;
import com.company.product.api.plugin.plugins.aws.job.common.Ec2AmiInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class AwsEc2InstanceRecoveryJobImpl implements AwsEc2InstanceRecoveryJob, StatefulJob {
	private String name;
	private String uuid;
	private DateTime jobStartDate;
	private AwsAccountInfo accountInfo;
	private Ec2AmiInfo sourceAmi;
	private String sourceSavepointIdentifier;
	private String targetInstanceName;
	private String targetInstanceType;
	private String targetKeyPairName;
	private byte[] customState;
}
