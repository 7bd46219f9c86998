package com.company.product.api.plugin.plugins.vcloud.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class VcloudPluginSavepoint extends AbstractPluginSavepoint {
	private String hwVersion;
	private Long memorySize;
	private String hwUuid;
	private Long coreCount;
}
