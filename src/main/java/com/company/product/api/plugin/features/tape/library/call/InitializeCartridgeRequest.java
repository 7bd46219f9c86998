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
	private String value;
	private Object value2;
	private TAPE_CARTRIDGE_ERASE_TYPE tAPE_CARTRIDGE_ERASE_TYPE;
	private TAPE_CARTRIDGE_COMPRESSION tapeCompression;
	private Long blockSize;

	public InitializeCartridgeRequest(PluginTapeDriveIdentifier pluginTapeDriveIdentifier, String value, Object value2, TAPE_CARTRIDGE_ERASE_TYPE tAPE_CARTRIDGE_ERASE_TYPE, TAPE_CARTRIDGE_COMPRESSION tapeCompression, Long blockSize) {
		this.pluginTapeDriveIdentifier = pluginTapeDriveIdentifier;
		this.value = value;
		this.value2 = value2;
		this.tAPE_CARTRIDGE_ERASE_TYPE = tAPE_CARTRIDGE_ERASE_TYPE;
		this.tapeCompression = tapeCompression;
		this.blockSize = blockSize;
	}
}
