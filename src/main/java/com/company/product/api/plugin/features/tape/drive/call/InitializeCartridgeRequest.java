package com.company.product.api.plugin.features.tape.drive.call;

import com.company.product.api.plugin.features.tape.TapeConstants;

import lombok.Getter;
import lombok.ToString;

/**
 * Initializes (erases and labels) the cartridge loaded in a standalone drive with a new identity.
 */
@Getter
@ToString
public class InitializeCartridgeRequest {
	private final String cartridgeUuid;
	private final String previousUuid;
	private final TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE eraseType;
	private final TapeConstants.TAPE_CARTRIDGE_COMPRESSION compression;
	private final Integer blockSize;

	public InitializeCartridgeRequest(String cartridgeUuid, String previousUuid, TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE eraseType, TapeConstants.TAPE_CARTRIDGE_COMPRESSION compression, Integer blockSize) {
		this.cartridgeUuid = cartridgeUuid;
		this.previousUuid = previousUuid;
		this.eraseType = eraseType;
		this.compression = compression;
		this.blockSize = blockSize;
	}
}
