package com.company.product.api.plugin.plugins.aws.repository.model;

import java.util.List;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class AwsPluginSavepoint extends AbstractPluginSavepoint {
	private String instanceType;
	private String virtualizationType;
	private String vpcId;
	private String vpcCidrBlock;
	private String subnetId;
	private String subnetCidrBlock;
	private String availabilityZoneId;
	private List<String> securityGroupIds;
}
