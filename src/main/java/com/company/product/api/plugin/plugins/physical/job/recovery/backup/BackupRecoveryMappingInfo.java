package com.company.product.api.plugin.plugins.physical.job.recovery.backup;

import java.util.List;
import java.util.Map;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class BackupRecoveryMappingInfo {
	private String datastoreUuid;
	private List<DiskMappingInfo> vdiskMapping;
	private String targetConfigStorageMorId;
	private String targetVmFolderMorId;
	private List<DiskMappingInfo> listDisk;
	private Map<String,String> vnicMapping;

	public BackupRecoveryMappingInfo(String targetConfigStorageMorId, String targetVmFolderMorId, List<DiskMappingInfo> listDisk, Map<String,String> vnicMapping) {
		this.targetConfigStorageMorId = targetConfigStorageMorId;
		this.targetVmFolderMorId = targetVmFolderMorId;
		this.listDisk = listDisk;
		this.vnicMapping = vnicMapping;
	}
}
