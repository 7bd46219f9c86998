package com.company.product.api.hypervisors.aws.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class AwsDeploymentInfoDto {
	private String regionVid;
	private Boolean isWindowsPlatform;
}
