package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;

import lombok.Getter;
import lombok.ToString;

/**
 * Loads a cartridge from a slot of a tape library into one of its drives.
 */
@Getter
@ToString
public class LoadCartridgeRequest {
	private final PluginTapeCartridgeIdentifier cartridge;
	private final PluginTapeLibrarySlot fromSlot;
	private final PluginTapeDriveIdentifier toDrive;

	public LoadCartridgeRequest(PluginTapeCartridgeIdentifier cartridge, PluginTapeLibrarySlot fromSlot, PluginTapeDriveIdentifier toDrive) {
		this.cartridge = cartridge;
		this.fromSlot = fromSlot;
		this.toDrive = toDrive;
	}
}
