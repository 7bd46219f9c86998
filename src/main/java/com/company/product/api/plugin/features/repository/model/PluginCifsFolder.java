package com.company.product.api.plugin.features.repository.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class PluginCifsFolder {
	private String path;
	private String userName;
	private String password;
	private String advancedOptions;

	public PluginCifsFolder(String path, String userName, String password, String advancedOptions) {
		this.path = path;
		this.userName = userName;
		this.password = password;
		this.advancedOptions = advancedOptions;
	}
}
