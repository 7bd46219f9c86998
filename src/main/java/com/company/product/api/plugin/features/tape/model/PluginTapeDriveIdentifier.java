package com.company.product.api.plugin.features.tape.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class PluginTapeDriveIdentifier {
	private String uuid;
	private String path;
	private Integer index;

	public PluginTapeDriveIdentifier(String uuid, String path) {
		this.uuid = uuid;
		this.path = path;
	}

	public PluginTapeDriveIdentifier(String uuid, String path, Integer index) {
		this.uuid = uuid;
		this.path = path;
		this.index = index;
	}
}
