package com.company.product.api.hypervisors.vme.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VmeHostNodeDto {
	private String vid;
	private String name;
	private String type;
	private VmeHostExtendedNodeInfo extendedInfo;
	private Long identifier;
	private Integer socketCount;
	private Long memorySize;
	private boolean enabled;
	private boolean flag;
	private String value;

	public VmeHostNodeDto() {
	}

	public VmeHostNodeDto(Integer socketCount, Long memorySize, boolean enabled, boolean flag, String value) {
		this.socketCount = socketCount;
		this.memorySize = memorySize;
		this.enabled = enabled;
		this.flag = flag;
		this.value = value;
	}
}
