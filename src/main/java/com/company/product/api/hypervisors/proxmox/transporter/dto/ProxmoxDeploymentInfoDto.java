package com.company.product.api.hypervisors.proxmox.transporter.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ProxmoxDeploymentInfoDto {
	private String proxmoxHostname;
	private String proxmoxHostVid;
}
