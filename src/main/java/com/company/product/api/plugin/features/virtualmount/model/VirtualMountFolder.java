package com.company.product.api.plugin.features.virtualmount.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VirtualMountFolder {
	private String value;
	private Long size;
	private long value2;
	private Object files;

	public VirtualMountFolder(String value, Long size, long value2, Object files) {
		this.value = value;
		this.size = size;
		this.value2 = value2;
		this.files = files;
	}
}
