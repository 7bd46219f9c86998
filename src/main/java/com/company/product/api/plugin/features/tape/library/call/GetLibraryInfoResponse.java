package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;
import java.util.Collection;
import java.util.Map;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetLibraryInfoResponse {
	private Collection<PluginTapeLibrarySlot> slots;
	private Map<Integer, String> occupiedDrives;
	private Map<Integer, String> occupiedNormalSlots;
	private Collection<Integer> reportedDrives;
	private Map<Integer, String> occupiedMailSlots;
}
