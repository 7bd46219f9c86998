package com.company.product.api.plugin.plugins.aws.job.replication;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.plugins.aws.job.common.Ec2AmiInfo;

public interface AwsEc2ReplicationJob extends Job {
	Object getSourceVm();

	String getTargetAmi();

	String getTargetAmiName();

	void setTargetAmi(Ec2AmiInfo ec2AmiInfo);

}
