package com.company.product.api.plugin.plugins.aws.job.recovery.instance;

import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/**
 * The last report of an EC2 instance recovery: the instance it launched, null when none was.
 */
public interface AwsEc2InstanceRecoveryFinishedJobStateInfo extends FinishedJobStateInfo {

	String getRecoveredInstanceId();
}
