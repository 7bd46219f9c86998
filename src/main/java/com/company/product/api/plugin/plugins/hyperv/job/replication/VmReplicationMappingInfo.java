package com.company.product.api.plugin.plugins.hyperv.job.replication;

import java.util.Map;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VmReplicationMappingInfo {
	private String targetConfigStorageMorId;
	private Map<String, String> vdiskMapping;
	private Map<String, String> vnicMapping;
	private boolean thinDiskMode;

	public VmReplicationMappingInfo(String targetConfigStorageMorId, Map<String, String> vdiskMapping, Map<String, String> vnicMapping, boolean thinDiskMode) {
		this.targetConfigStorageMorId = targetConfigStorageMorId;
		this.vdiskMapping = vdiskMapping;
		this.vnicMapping = vnicMapping;
		this.thinDiskMode = thinDiskMode;
	}
}
