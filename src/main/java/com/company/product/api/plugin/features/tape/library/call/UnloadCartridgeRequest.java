package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class UnloadCartridgeRequest {
	private PluginTapeCartridgeIdentifier cartridge;
	private PluginTapeDriveIdentifier drive;
	private PluginTapeLibrarySlot slot;

	public UnloadCartridgeRequest(PluginTapeCartridgeIdentifier cartridge, PluginTapeDriveIdentifier drive, PluginTapeLibrarySlot slot) {
		this.cartridge = cartridge;
		this.drive = drive;
		this.slot = slot;
	}
}
