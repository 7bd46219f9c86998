package com.company.product.api.plugin.plugins.proxmox.job.replication;

import com.company.product.api.plugin.plugins.proxmox.job.common.ProxmoxNicVlanSpec;
import java.util.Map;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VmReplicationMappingInfo {
	private String poolId;
	private Map<String,String> vdiskMapping;
	private Map<String,String> vnicMapping;
	private Map<String,ProxmoxNicVlanSpec> vnicVlanMapping;

	public VmReplicationMappingInfo(String poolId, Map<String,String> vdiskMapping, Map<String,String> vnicMapping, Map<String,ProxmoxNicVlanSpec> vnicVlanMapping) {
		this.poolId = poolId;
		this.vdiskMapping = vdiskMapping;
		this.vnicMapping = vnicMapping;
		this.vnicVlanMapping = vnicVlanMapping;
	}
}
