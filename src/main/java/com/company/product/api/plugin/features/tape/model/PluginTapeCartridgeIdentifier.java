package com.company.product.api.plugin.features.tape.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class PluginTapeCartridgeIdentifier {
	private String uuid;
	private String barcode;
	private String previousUuid;
	private String label;
}
