package com.company.product.api.hypervisors.physical.transporter.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class PhysicalDeploymentInfoDto {
	private String physicalMachineName;
	private String physicalMachineVid;
}
