package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class EraseCartridgeRequest {
	private PluginTapeCartridgeIdentifier cartridge;
	private PluginTapeDriveIdentifier drive;
	private TAPE_CARTRIDGE_ERASE_TYPE eraseType;

	public EraseCartridgeRequest(PluginTapeCartridgeIdentifier cartridge, PluginTapeDriveIdentifier drive, TAPE_CARTRIDGE_ERASE_TYPE eraseType) {
		this.cartridge = cartridge;
		this.drive = drive;
		this.eraseType = eraseType;
	}
}
