package com.company.product.api.plugin.plugins.hyperv.job.recovery.vm;

import java.util.Map;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VmRecoveryMappingInfo {
	private Map<String,String> vnicMapping;

	public VmRecoveryMappingInfo(Map<String,String> vnicMapping) {
		this.vnicMapping = vnicMapping;
	}
}
