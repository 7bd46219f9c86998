package com.company.product.api.plugin.features.tape.drive.call;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;

import lombok.Getter;
import lombok.ToString;

/**
 * Erases the cartridge loaded in a standalone drive.
 */
@Getter
@ToString
public class EraseCartridgeRequest {
	private final PluginTapeCartridgeIdentifier cartridge;
	private final TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE eraseType;

	public EraseCartridgeRequest(PluginTapeCartridgeIdentifier cartridge, TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE eraseType) {
		this.cartridge = cartridge;
		this.eraseType = eraseType;
	}
}
