package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetSlotInfoRequest {
	private PluginTapeLibrarySlot pluginTapeLibrarySlot;

	public GetSlotInfoRequest(PluginTapeLibrarySlot pluginTapeLibrarySlot) {
		this.pluginTapeLibrarySlot = pluginTapeLibrarySlot;
	}
}
