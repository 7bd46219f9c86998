package com.company.product.api.plugin.features.tape.call;

import java.util.List;

import com.company.product.api.plugin.features.tape.model.PluginTapeLibrary;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDrive;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ListDevicesResponse {
	private List<PluginTapeStandaloneDrive> drives;
	private List<PluginTapeLibrary> libraries;

	public ListDevicesResponse(List<PluginTapeStandaloneDrive> drives, List<PluginTapeLibrary> libraries) {
		this.drives = drives;
		this.libraries = libraries;
	}
}
