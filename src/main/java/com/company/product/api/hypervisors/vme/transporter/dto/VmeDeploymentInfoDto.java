package com.company.product.api.hypervisors.vme.transporter.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VmeDeploymentInfoDto {
	private String vmeHostname;
	private String vmeHostVid;
}
