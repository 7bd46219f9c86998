package com.company.product.api.plugin.plugins.nutanix.job.recovery.vm;

import java.util.Map;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class VmRecoveryMappingInfo {
	private Map<String,String> vnicMapping;

	public VmRecoveryMappingInfo(Map<String,String> vnicMapping) {
		this.vnicMapping = vnicMapping;
	}
}
