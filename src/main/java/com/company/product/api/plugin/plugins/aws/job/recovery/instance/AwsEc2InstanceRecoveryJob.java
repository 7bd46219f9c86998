package com.company.product.api.plugin.plugins.aws.job.recovery.instance;

import com.company.product.api.plugin.features.job.model.Job;

public interface AwsEc2InstanceRecoveryJob extends Job {
}
