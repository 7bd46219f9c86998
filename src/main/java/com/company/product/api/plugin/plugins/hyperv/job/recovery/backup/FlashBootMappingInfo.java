package com.company.product.api.plugin.plugins.hyperv.job.recovery.backup;

import java.util.Map;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class FlashBootMappingInfo {
	private Object value;
	private Map<String, String> vnicMapping;
	private Object value2;

	public FlashBootMappingInfo(Object value, Map<String, String> vnicMapping, Object value2) {
		this.value = value;
		this.vnicMapping = vnicMapping;
		this.value2 = value2;
	}
}
