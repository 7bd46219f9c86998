package com.company.product.api.plugin.features.job.model.progress;

import lombok.Getter;
import lombok.ToString;

/**
 * How much of a job's time each stage of the data path took, in percent; null for a stage that
 * was not measured.
 */
@Getter
@ToString
public class BottleneckStageStats {

	/**
	 * The stages of the data path, from the source to the target.
	 */
	public enum Stage {
		SOURCE, SOURCE_TRANSPORTER, NETWORK, TARGET_TRANSPORTER, TARGET_WRITE;

		/** The number of stages. */
		public static final int COUNT = values().length;
	}

	private final Integer sourcePercent;
	private final Integer sourceTransporterPercent;
	private final Integer networkPercent;
	private final Integer targetTransporterPercent;
	private final Integer targetWritePercent;

	public BottleneckStageStats(Integer sourcePercent, Integer sourceTransporterPercent, Integer networkPercent,
			Integer targetTransporterPercent, Integer targetWritePercent) {
		this.sourcePercent = sourcePercent;
		this.sourceTransporterPercent = sourceTransporterPercent;
		this.networkPercent = networkPercent;
		this.targetTransporterPercent = targetTransporterPercent;
		this.targetWritePercent = targetWritePercent;
	}

	/**
	 * True when no stage was measured.
	 */
	public boolean isEmpty() {
		return sourcePercent == null && sourceTransporterPercent == null && networkPercent == null
				&& targetTransporterPercent == null && targetWritePercent == null;
	}
}
