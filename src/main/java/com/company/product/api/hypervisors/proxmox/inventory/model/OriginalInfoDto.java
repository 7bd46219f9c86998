package com.company.product.api.hypervisors.proxmox.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class OriginalInfoDto {
	private Long id;
	private String vid;
	private String name;
	private String luVid;
	private String storageVid;
	private String poolVid;
	private String value;
	private String value7;
	private String value8;

	public OriginalInfoDto(Long id, String vid, String name, String luVid, String storageVid, String poolVid, String value, String value7, String value8) {
		this.id = id;
		this.vid = vid;
		this.name = name;
		this.luVid = luVid;
		this.storageVid = storageVid;
		this.poolVid = poolVid;
		this.value = value;
		this.value7 = value7;
		this.value8 = value8;
	}
}
