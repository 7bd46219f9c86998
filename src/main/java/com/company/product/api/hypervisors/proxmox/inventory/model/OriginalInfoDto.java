package com.company.product.api.hypervisors.proxmox.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class OriginalInfoDto {
	private Long id;
	private String value;
	private String value2;
	private String value3;
	private String value4;
	private String value5;
	private String value6;
	private String value7;
	private String value8;

	public OriginalInfoDto(Long id, String value, String value2, String value3, String value4, String value5, String value6, String value7, String value8) {
		this.id = id;
		this.value = value;
		this.value2 = value2;
		this.value3 = value3;
		this.value4 = value4;
		this.value5 = value5;
		this.value6 = value6;
		this.value7 = value7;
		this.value8 = value8;
	}
}
