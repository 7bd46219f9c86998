package com.company.product.api.plugin.plugins.hyperv.job.replication;

import java.util.Map;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VmReplicationMappingInfo {
	private Object value;
	private Map<String, String> vdiskMapping;
	private Map<String, String> vnicMapping;
	private Object thinDiskMode;

	public VmReplicationMappingInfo(Object value, Map<String, String> vdiskMapping, Map<String, String> vnicMapping, Object thinDiskMode) {
		this.value = value;
		this.vdiskMapping = vdiskMapping;
		this.vnicMapping = vnicMapping;
		this.thinDiskMode = thinDiskMode;
	}
}
