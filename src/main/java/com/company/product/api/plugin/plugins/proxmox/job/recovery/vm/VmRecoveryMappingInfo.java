package com.company.product.api.plugin.plugins.proxmox.job.recovery.vm;

import com.company.product.api.plugin.plugins.proxmox.job.common.ProxmoxNicVlanSpec;
import java.util.Map;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VmRecoveryMappingInfo {
	private Map<String,String> vnicMapping;
	private Map<String,ProxmoxNicVlanSpec> vnicVlanMapping;

	public VmRecoveryMappingInfo(Map<String,String> vnicMapping, Map<String,ProxmoxNicVlanSpec> vnicVlanMapping) {
		this.vnicMapping = vnicMapping;
		this.vnicVlanMapping = vnicVlanMapping;
	}
}
