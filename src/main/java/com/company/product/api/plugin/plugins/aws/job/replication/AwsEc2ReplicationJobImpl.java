package com.company.product.api.plugin.plugins.aws.job.replication;

import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.plugins.aws.common.AwsAccountInfo;
import com.company.product.api.plugin.plugins.aws.job.common.Ec2AmiInfo;
import com.company.product.api.plugin.plugins.aws.job.common.Ec2InstanceInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class AwsEc2ReplicationJobImpl implements AwsEc2ReplicationJob, StatefulJob {
	private String name;
	private String uuid;
	private DateTime jobStartDate;
	private AwsAccountInfo sourceAccountInfo;
	private AwsAccountInfo targetAccountInfo;
	private Ec2InstanceInfo sourceVm;
	private Ec2AmiInfo targetAmi;
	private String targetAmiName;
	private boolean quiescing;
	private byte[] customState;

	@Override
	public void setTargetAmi(Ec2AmiInfo targetAmi) {
		this.targetAmi = targetAmi;
	}
}
