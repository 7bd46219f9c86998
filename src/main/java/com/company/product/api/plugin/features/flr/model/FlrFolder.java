package com.company.product.api.plugin.features.flr.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class FlrFolder {
	private String value;
	private int value1;
	private int value2;
	private FlrFile[] flrFiles;

	public FlrFolder(String value, int value1, int value2, FlrFile[] flrFiles) {
		this.value = value;
		this.value1 = value1;
		this.value2 = value2;
		this.flrFiles = flrFiles;
	}
}
