package com.company.product.api.hypervisors.vme.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VmeStorageNodeDto {
	private String type;
	private Long identifier;
	private long free;
	private long capacity;
	private boolean online;
	private boolean active;

	public VmeStorageNodeDto() {
	}

	public VmeStorageNodeDto(long free, long capacity, boolean online, boolean active) {
		this.free = free;
		this.capacity = capacity;
		this.online = online;
		this.active = active;
	}
}
