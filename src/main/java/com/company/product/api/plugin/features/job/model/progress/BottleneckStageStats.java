package com.company.product.api.plugin.features.job.model.progress;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class BottleneckStageStats {
	private Integer sourcePercent;
	private Integer sourceTransporterPercent;
	private Integer networkPercent;
	private Integer targetTransporterPercent;
	private Integer targetWritePercent;
	private boolean empty;
	private Integer integer;
	private Integer integer1;
	private Integer integer2;
	private Integer integer3;
	private Integer integer4;

	public BottleneckStageStats(Integer integer, Integer integer1, Integer integer2, Integer integer3, Integer integer4) {
		this.integer = integer;
		this.integer1 = integer1;
		this.integer2 = integer2;
		this.integer3 = integer3;
		this.integer4 = integer4;
	}

	public enum Stage {
		COUNT, NETWORK, SOURCE, SOURCE_TRANSPORTER, TARGET_TRANSPORTER, TARGET_WRITE
	}
}
