package com.company.product.api.plugin.plugins.proxmox.job.recovery.backup;

import com.company.product.api.plugin.plugins.proxmox.job.common.ProxmoxNicVlanSpec;
import java.util.Map;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class BackupRecoveryMappingInfo {
	private String poolId;
	private Map<String,String> vdiskMapping;
	private Map<String,String> vnicMapping;
	private Map<String,ProxmoxNicVlanSpec> vnicVlanMapping;

	public BackupRecoveryMappingInfo(String poolId, Map<String,String> vdiskMapping, Map<String,String> vnicMapping, Map<String,ProxmoxNicVlanSpec> vnicVlanMapping) {
		this.poolId = poolId;
		this.vdiskMapping = vdiskMapping;
		this.vnicMapping = vnicMapping;
		this.vnicVlanMapping = vnicVlanMapping;
	}
}
