package com.company.product.api.plugin.plugins.aws.job.replication;

import com.company.product.api.plugin.features.job.model.Job;

public interface AwsEc2ReplicationJob extends Job {
	Object getSourceVm();

	String getTargetAmi();

	String getTargetAmiName();

}
