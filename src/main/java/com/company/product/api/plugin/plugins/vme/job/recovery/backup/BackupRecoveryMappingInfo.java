package com.company.product.api.plugin.plugins.vme.job.recovery.backup;

import java.util.Map;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class BackupRecoveryMappingInfo {
	private String groupId;
	private Map<String,String> vdiskMapping;
	private Map<String,String> vnicMapping;

	public BackupRecoveryMappingInfo(String groupId, Map<String,String> vdiskMapping, Map<String,String> vnicMapping) {
		this.groupId = groupId;
		this.vdiskMapping = vdiskMapping;
		this.vnicMapping = vnicMapping;
	}
}
