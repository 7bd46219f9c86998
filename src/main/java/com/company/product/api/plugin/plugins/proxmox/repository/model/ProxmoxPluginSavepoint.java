package com.company.product.api.plugin.plugins.proxmox.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ProxmoxPluginSavepoint extends AbstractPluginSavepoint {
	private long memorySize;
	private String hwVersion;
	private String hwUuid;
	private Integer coreCount;
}
