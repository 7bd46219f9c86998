package com.company.product.api.plugin.features.repository.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class PluginCifsFolder extends PluginFolder {
	private String userName;
	private String password;

	public PluginCifsFolder(String path, String userName, String password, String advancedOptions) {
		super(path, advancedOptions);
		this.userName = userName;
		this.password = password;
	}
}
