package com.company.product.api.plugin.plugins.physical.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class FileLevelPluginSavepoint extends AbstractPluginSavepoint {
	private long sourcesSize;
	private long sourcesSizeDelta;
	private String os;
}
