package com.company.product.api.plugin.plugins.vmware.job.recovery.vm;

import java.util.Map;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The networks (by MOR id) that the NICs (by device key) of a recovered VMware VM connect to.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmRecoveryMappingInfo {
	private Map<String, String> vnicMapping;

	public VmRecoveryMappingInfo(Map<String, String> vnicMapping) {
		this.vnicMapping = vnicMapping;
	}
}
