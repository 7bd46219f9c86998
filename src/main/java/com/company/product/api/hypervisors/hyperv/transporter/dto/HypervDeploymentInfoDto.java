package com.company.product.api.hypervisors.hyperv.transporter.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class HypervDeploymentInfoDto {
	private String hypervHostname;
	private String hypervHostVid;
}
