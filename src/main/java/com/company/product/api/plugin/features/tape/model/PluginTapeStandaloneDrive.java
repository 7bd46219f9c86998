package com.company.product.api.plugin.features.tape.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PluginTapeStandaloneDrive {
	private String identifier;
	private String name;
	private String scsiAddress;
	private Long serialNumber;
}
