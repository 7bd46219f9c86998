package com.company.product.api.plugin.plugins.proxmox.transporter.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ProxmoxTransporterHostInfo {
	private String routerIp;
}
