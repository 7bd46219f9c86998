package com.company.product.api.hypervisors.nutanix.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class NutanixDeploymentInfoDto {
	private String clusterVid;
}
