package com.company.product.api.plugin.plugins.hyperv.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class HypervPluginSavepoint extends AbstractPluginSavepoint {
	private long memorySize;
	private String hwUuid;
	private String hwVersion;
	private int coreCount;
}
