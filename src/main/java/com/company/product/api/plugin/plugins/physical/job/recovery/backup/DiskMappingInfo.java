package com.company.product.api.plugin.plugins.physical.job.recovery.backup;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DiskMappingInfo {
	private String targetStorage;
}
