package com.company.product.api.plugin.plugins.hyperv.job.recovery.backup;

import java.util.Set;
import java.util.Map;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class FlashBootMappingInfo {
	private String targetConfigStorageMorId;
	private Map<String, String> vnicMapping;
	private Set<String> vdiskIds;

	public FlashBootMappingInfo(String targetConfigStorageMorId, Map<String, String> vnicMapping, Set<String> vdiskIds) {
		this.targetConfigStorageMorId = targetConfigStorageMorId;
		this.vnicMapping = vnicMapping;
		this.vdiskIds = vdiskIds;
	}
}
