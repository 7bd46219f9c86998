package com.company.product.api.plugin.features.tape.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class PluginTapeStandaloneDrive {
	private PluginTapeDriveIdentifier identifier;
	private String name;
	private String scsiAddress;
	private String serialNumber;
}
