package com.company.product.api.plugin.plugins.aws.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class AwsPluginSavepoint extends AbstractPluginSavepoint {
	private String instanceType;
	private Object virtualizationType;
	private String vpcId;
	private Object vpcCidrBlock;
	private String subnetId;
	private Object subnetCidrBlock;
	private String availabilityZoneId;
	private Object securityGroupIds;
}
