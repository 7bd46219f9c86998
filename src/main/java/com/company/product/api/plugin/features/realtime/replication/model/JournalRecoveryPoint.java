package com.company.product.api.plugin.features.realtime.replication.model;

import lombok.Getter;
import lombok.Setter;
import org.joda.time.DateTime;

@Getter
@Setter
public class JournalRecoveryPoint {
	private DateTime time;
	private String journalExtentId;
	private Object appAware;
}
