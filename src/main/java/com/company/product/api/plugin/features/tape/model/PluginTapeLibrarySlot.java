package com.company.product.api.plugin.features.tape.model;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeConstants.TAPE_SLOT_TYPE;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class PluginTapeLibrarySlot {
	private TapeConstants.TAPE_SLOT_TYPE type;
	private Integer index;

	public PluginTapeLibrarySlot(Integer index, TapeConstants.TAPE_SLOT_TYPE type) {
		this.index = index;
		this.type = type;
	}
}
