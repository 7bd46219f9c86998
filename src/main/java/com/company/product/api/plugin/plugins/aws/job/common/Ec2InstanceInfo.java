package com.company.product.api.plugin.plugins.aws.job.common;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * An EC2 instance that a plugin job works on: its instance id and name.
 */
@Getter
@ToString
@AllArgsConstructor
public class Ec2InstanceInfo {
	private final String instanceId;
	private final String instanceName;
}
