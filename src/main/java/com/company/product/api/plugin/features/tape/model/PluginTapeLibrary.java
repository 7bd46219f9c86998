package com.company.product.api.plugin.features.tape.model;

import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A tape library (its media changer) with its drives, as the transporter lists it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PluginTapeLibrary {
	private PluginTapeLibraryIdentifier identifier;
	private String name;
	private String scsiAddress;
	private String serialNumber;
	private List<PluginTapeLibraryDrive> drives;
}
