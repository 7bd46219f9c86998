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
	private String differentialTrackingMode;
	private String differentialTrackingFallbackMode;
	private String differentialTrackingFallbackBehavior;

	public OriginalInfoDto(Long id, String vid, String name, String luVid, String storageVid, String poolVid, String differentialTrackingMode, String differentialTrackingFallbackMode, String differentialTrackingFallbackBehavior) {
		this.id = id;
		this.vid = vid;
		this.name = name;
		this.luVid = luVid;
		this.storageVid = storageVid;
		this.poolVid = poolVid;
		this.differentialTrackingMode = differentialTrackingMode;
		this.differentialTrackingFallbackMode = differentialTrackingFallbackMode;
		this.differentialTrackingFallbackBehavior = differentialTrackingFallbackBehavior;
	}
}
