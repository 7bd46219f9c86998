package com.company.product.api.plugin.features.tape.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PluginTapeLibrarySlot {
	private Object type;
	private Long index;
}
