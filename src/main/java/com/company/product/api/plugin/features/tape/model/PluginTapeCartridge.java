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
	private String supportedState;
	private TapeConstants.TAPE_CARTRIDGE_CONTENT content;
	private String identifier;
	private TapeConstants.TAPE_CARTRIDGE_ACCESS_TYPE accessType;
	private Long capacity;
	private Long freeSpace;
	private IDENTITY_READ_OUTCOME identityReadOutcome;
}
