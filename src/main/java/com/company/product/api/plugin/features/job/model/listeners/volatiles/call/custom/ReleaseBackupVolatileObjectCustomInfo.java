package com.company.product.api.plugin.features.job.model.listeners.volatiles.call.custom;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ReleaseBackupVolatileObjectCustomInfo {
	private String storageId;
	private String storageUuid;
}
