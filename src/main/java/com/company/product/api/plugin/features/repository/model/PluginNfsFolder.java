package com.company.product.api.plugin.features.repository.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class PluginNfsFolder extends PluginFolder {

	public PluginNfsFolder(String path, String advancedOptions) {
		super(path, advancedOptions);
	}
}
