package com.company.product.api.plugin.features.tape.model;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeConstants.IDENTITY_READ_OUTCOME;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class PluginTapeCartridge {

	public enum SUPPORTED_STATE {
		EMPTY, NOT_EMPTY, FULL
	}

	/**
	 * How full a cartridge written by the product is, or null for other cartridges.
	 */
	private SUPPORTED_STATE supportedState;
	private TapeConstants.TAPE_CARTRIDGE_CONTENT content;
	private PluginTapeCartridgeIdentifier identifier;
	private TapeConstants.TAPE_CARTRIDGE_ACCESS_TYPE accessType;
	private Long capacity;
	private Long freeSpace;
	private IDENTITY_READ_OUTCOME identityReadOutcome;
}
