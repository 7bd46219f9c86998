package com.company.product.api.plugin.plugins.vme.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class VmePluginSavepoint extends AbstractPluginSavepoint {
	private Long memorySize;
	private String hwUuid;
	private Long coreCount;
}
