package com.company.product.api.plugin.plugins.physical.job.recovery.backup;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class DiskMappingInfo {
	private String targetStorage;
}
