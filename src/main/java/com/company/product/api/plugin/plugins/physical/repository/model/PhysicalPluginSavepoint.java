package com.company.product.api.plugin.plugins.physical.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class PhysicalPluginSavepoint extends AbstractPluginSavepoint {
	private long memorySize;
	private String biosGuid;
	private int coreCount;
	private String os;
}
