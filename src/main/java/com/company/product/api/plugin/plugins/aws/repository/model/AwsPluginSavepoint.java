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
	private Long vpcId;
	private String vpcCidrBlock;
	private Long subnetId;
	private String subnetCidrBlock;
	private String availabilityZoneId;
	private List<String> securityGroupIds;
}
