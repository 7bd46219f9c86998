package com.company.product.api.plugin.plugins.vme.job.backup;

import java.util.Map;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VmBackupMappingInfo {
	private Map<String,Boolean> vdiskMapping;

	public VmBackupMappingInfo(Map<String,Boolean> vdiskMapping) {
		this.vdiskMapping = vdiskMapping;
	}
}
