package com.company.product.api.plugin.features.tape.model;

import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class PluginTapeLibraryIdentifier {
	private String uuid;
	private String path;
	private List<String> drivePaths;

	public PluginTapeLibraryIdentifier(String uuid, String path, List<String> drivePaths) {
		this.uuid = uuid;
		this.path = path;
		this.drivePaths = drivePaths;
	}
}
