package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.TapeConstants.TAPE_CARTRIDGE_COMPRESSION;
import com.company.product.api.plugin.features.tape.TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class InitializeCartridgeRequest {
	private String cartridgeUuid;
	private String previousCartridgeUuid;
	private PluginTapeDriveIdentifier pluginTapeDriveIdentifier;
	private TAPE_CARTRIDGE_ERASE_TYPE eraseType;
	private TAPE_CARTRIDGE_COMPRESSION tapeCompression;
	private Integer blockSize;

	public InitializeCartridgeRequest(PluginTapeDriveIdentifier pluginTapeDriveIdentifier, String cartridgeUuid, String previousCartridgeUuid, TAPE_CARTRIDGE_ERASE_TYPE eraseType, TAPE_CARTRIDGE_COMPRESSION tapeCompression, Integer blockSize) {
		this.pluginTapeDriveIdentifier = pluginTapeDriveIdentifier;
		this.cartridgeUuid = cartridgeUuid;
		this.previousCartridgeUuid = previousCartridgeUuid;
		this.eraseType = eraseType;
		this.tapeCompression = tapeCompression;
		this.blockSize = blockSize;
	}
}
