package com.company.product.api.plugin.plugins.vmware.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VmwarePluginSavepoint extends AbstractPluginSavepoint {
	private String hwVersion;
	private long memorySize;
	private String hwUuid;
	private int coreCount;
}
