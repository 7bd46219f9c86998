package com.company.product.api.plugin.features.repository.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A shared folder that the plugin writes to or reads from: its path and the mount options to use.
 */
@Getter
@Setter
@Accessors(chain = true)
public abstract class PluginFolder {
	private String path;
	private String advancedOptions;

	protected PluginFolder(String path, String advancedOptions) {
		this.path = path;
		this.advancedOptions = advancedOptions;
	}
}
