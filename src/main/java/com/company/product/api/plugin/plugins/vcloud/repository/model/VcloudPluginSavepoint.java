package com.company.product.api.plugin.plugins.vcloud.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VcloudPluginSavepoint extends AbstractPluginSavepoint {
	private String hwVersion;
	private Long memorySize;
	private String hwUuid;
	private Integer coreCount;
}
