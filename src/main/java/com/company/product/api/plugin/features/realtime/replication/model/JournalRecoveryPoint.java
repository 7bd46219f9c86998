package com.company.product.api.plugin.features.realtime.replication.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class JournalRecoveryPoint {
	private Long time;
	private Long journalExtentId;
	private Boolean appAware;
}
