package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;

import lombok.Getter;
import lombok.ToString;

/**
 * Moves a cartridge from one slot of a tape library to another.
 */
@Getter
@ToString
public class MoveCartridgeRequest {
	private final PluginTapeCartridgeIdentifier cartridge;
	private final PluginTapeLibrarySlot fromSlot;
	private final PluginTapeLibrarySlot toSlot;

	public MoveCartridgeRequest(PluginTapeCartridgeIdentifier cartridge, PluginTapeLibrarySlot fromSlot, PluginTapeLibrarySlot toSlot) {
		this.cartridge = cartridge;
		this.fromSlot = fromSlot;
		this.toSlot = toSlot;
	}
}
