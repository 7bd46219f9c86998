package com.company.product.services.core.progress;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows several listeners of parts of equal weight run side by side, and gives their combined progress.
 */
public class AggregateProgressListener {

	private final int partCount;
	private final List<ProgressListener> listeners = new CopyOnWriteArrayList<>();

	/**
	 * @param partCount the number of parts, including those that have no listener yet
	 */
	public AggregateProgressListener(int partCount) {
		this.partCount = Math.max(1, partCount);
	}

	public void addListener(ProgressListener listener) {
		listeners.add(listener);
	}

	/**
	 * The mean of the current progress of all parts, a part without listener counting as 0.
	 */
	public int getCurrentProgress() {
		long sum = 0;
		for (ProgressListener listener : listeners) {
			sum += listener.getCurrentProgress();
		}
		return (int) (sum / partCount);
	}
}
