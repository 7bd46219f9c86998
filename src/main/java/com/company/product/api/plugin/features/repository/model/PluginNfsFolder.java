package com.company.product.api.plugin.features.repository.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class PluginNfsFolder {
	private String path;
	private String advancedOptions;

	public PluginNfsFolder(String path, String advancedOptions) {
		this.path = path;
		this.advancedOptions = advancedOptions;
	}
}
