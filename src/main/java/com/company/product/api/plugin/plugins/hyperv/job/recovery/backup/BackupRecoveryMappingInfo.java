package com.company.product.api.plugin.plugins.hyperv.job.recovery.backup;

import java.util.Map;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class BackupRecoveryMappingInfo {
	private String targetConfigStorageMorId;
	private Map<String,String> vdiskMapping;
	private Map<String,String> vnicMapping;

	public BackupRecoveryMappingInfo(String targetConfigStorageMorId, Map<String,String> vdiskMapping, Map<String,String> vnicMapping) {
		this.targetConfigStorageMorId = targetConfigStorageMorId;
		this.vdiskMapping = vdiskMapping;
		this.vnicMapping = vnicMapping;
	}
}
