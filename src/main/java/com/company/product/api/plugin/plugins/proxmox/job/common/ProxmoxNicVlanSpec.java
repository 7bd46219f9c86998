package com.company.product.api.plugin.plugins.proxmox.job.common;

import com.company.product.api.plugin.plugins.proxmox.job.common.ProxmoxNicVlanSpec.MODE;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ProxmoxNicVlanSpec {
	private MODE mode;
	private Integer vlanId;
	private boolean taggingAllowed;
	private String targetNetwork;

	public enum MODE {
		CLEAR, INHERIT, SET
	}
}
