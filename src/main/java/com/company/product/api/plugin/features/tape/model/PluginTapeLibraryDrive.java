package com.company.product.api.plugin.features.tape.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A drive of a tape library, as the transporter lists it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PluginTapeLibraryDrive {
	private PluginTapeDriveIdentifier identifier;
	private String name;
	private String scsiAddress;
	private String serialNumber;
}
