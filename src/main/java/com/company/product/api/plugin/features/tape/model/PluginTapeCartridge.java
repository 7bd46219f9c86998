package com.company.product.api.plugin.features.tape.model;

import com.company.product.api.plugin.features.tape.TapeConstants;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PluginTapeCartridge {
	private Object supportedState;
	private TapeConstants.TAPE_CARTRIDGE_CONTENT content;
	private String identifier;
	private TapeConstants.TAPE_CARTRIDGE_ACCESS_TYPE accessType;
	private Long capacity;
	private Object freeSpace;
	private Object identityReadOutcome;
}
