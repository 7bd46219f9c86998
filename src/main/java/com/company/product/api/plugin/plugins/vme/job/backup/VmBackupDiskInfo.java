package com.company.product.api.plugin.plugins.vme.job.backup;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VmBackupDiskInfo {
	private String uuid;
	private String deviceName;
	private long capacityBytes;
}
