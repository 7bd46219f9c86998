package com.company.product.api.plugin.plugins.vmware.job.recovery.backup;

import java.util.Map;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class BackupRecoveryMappingInfo {
	private String datastoreUuid;
	private Map<String, String> vdiskMapping;
	private String targetConfigStorageMorId;
	private String folderMorId;
	private Map<String,String> vnicMapping;

	public BackupRecoveryMappingInfo(String targetConfigStorageMorId, String folderMorId, Map<String, String> vdiskMapping, Map<String,String> vnicMapping) {
		this.targetConfigStorageMorId = targetConfigStorageMorId;
		this.folderMorId = folderMorId;
		this.vdiskMapping = vdiskMapping;
		this.vnicMapping = vnicMapping;
	}
}
