package com.company.product.api.plugin.features.job.model.listeners.volatiles.call.custom;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class UncommittedSavepointVolatileObjectCustomInfo {
	private Long storageId;
	private String storageUuid;
	private String backupObjectSourceType;
}
