package com.company.product.services.core.progress;

/**
 * Receives the progress of work, from 0 to 100 (from 0 to 10000 at high precision), and maps it into the range it covers for whoever
 * follows the work. A span of a listener covers a part of its range for a part of the work and shares its stop state.
 */
public class ProgressListener extends DefaultStopListener {

	private static final int SCALE = 100;
	private static final int HIGH_PRECISION_SCALE = 10000;

	private final ProgressListener parent;
	private final int from;
	private final int to;
	private final boolean highPrecision;
	private final ProgressWriter writer;
	private final ProgressWriter partialWriter;
	private volatile int currentProgress;
	private volatile int lastWritten = -1;
	private volatile StopListener parentStopListener;
	private volatile boolean skipUnchangedProgress;

	/**
	 * A listener whose progress goes to the writer, mapped into the range from..to.
	 */
	protected ProgressListener(int from, int to, boolean highPrecision, ProgressWriter writer, ProgressWriter partialWriter) {
		this(null, from, to, highPrecision, writer, partialWriter);
	}

	/**
	 * A listener that writes its progress itself, through {@link #writeProgress(int)}.
	 */
	protected ProgressListener() {
		this(null, 0, SCALE, false, null, null);
	}

	private ProgressListener(ProgressListener parent, int from, int to, boolean highPrecision, ProgressWriter writer, ProgressWriter partialWriter) {
		this.parent = parent;
		this.from = from;
		this.to = to;
		this.highPrecision = highPrecision;
		this.writer = writer;
		this.partialWriter = partialWriter;
	}

	/**
	 * A listener whose progress, 0 to 100, goes to the writer mapped into from..to.
	 */
	public static ProgressListener create(int from, int to, ProgressWriter writer) {
		return new ProgressListener(from, to, false, writer, null);
	}

	/**
	 * A listener whose progress, 0 to 100, goes to the writer as it is.
	 */
	public static ProgressListener create(ProgressWriter writer) {
		return create(0, SCALE, writer);
	}

	/**
	 * A listener whose progress, 0 to 10000, goes to the writer mapped into from..to.
	 */
	public static ProgressListener createHighPrecision(int from, int to, ProgressWriter writer) {
		return new ProgressListener(from, to, true, writer, null);
	}

	/**
	 * A high precision listener that also gives each mapped progress to the partial writer, when there is one.
	 */
	public static ProgressListener createHighPrecisionWithPartialProgress(int from, int to, ProgressWriter writer, ProgressWriter partialWriter) {
		return new ProgressListener(from, to, true, writer, partialWriter);
	}

	public boolean isHighPrecision() {
		return highPrecision;
	}

	private int scale() {
		return highPrecision ? HIGH_PRECISION_SCALE : SCALE;
	}

	/**
	 * The progress last reported to this listener, in its own scale.
	 */
	public int getCurrentProgress() {
		return currentProgress;
	}

	/**
	 * Reports the progress of the work, in this listener's scale.
	 */
	public void report(int progress) {
		currentProgress = Math.max(0, Math.min(progress, scale()));
		int mapped = (int) (from + (long) (to - from) * currentProgress / scale());
		if (skipUnchangedProgress && mapped == lastWritten) {
			return;
		}
		lastWritten = mapped;
		writeProgress(mapped);
	}

	/**
	 * Makes this listener stopped also when the given one is; returns this listener.
	 */
	public ProgressListener setParentStopListener(StopListener stopListener) {
		this.parentStopListener = stopListener;
		return this;
	}

	/**
	 * Whether a progress that maps to the value written last is not written again; returns this listener.
	 */
	public ProgressListener setSkipUnchangedProgress(boolean skip) {
		this.skipUnchangedProgress = skip;
		return this;
	}

	/**
	 * Passes on the progress, mapped into this listener's range.
	 */
	public void writeProgress(int progress) {
		if (parent != null) {
			parent.report(progress);
		}
		if (writer != null) {
			writer.writeProgress(progress);
		}
		if (partialWriter != null) {
			partialWriter.writeProgress(progress);
		}
	}

	/**
	 * A listener for a part of the work, covering from..to of this listener's scale.
	 */
	public ProgressListener withSpan(int from, int to) {
		return new ProgressListener(this, from, to, highPrecision, null, null);
	}

	/**
	 * A listener for a part of the work, covering from..to of this listener's scale, that takes its own progress at high precision or not.
	 */
	public ProgressListener withSpan(int from, int to, boolean highPrecisionSpan) {
		return withSpan(from, to, null, highPrecisionSpan);
	}

	/**
	 * As {@link #withSpan(int, int, boolean)}, also giving each progress of the part, mapped into this listener's scale, to the writer.
	 */
	public ProgressListener withSpan(int from, int to, ProgressWriter writer, boolean highPrecisionSpan) {
		return new ProgressListener(this, from, to, highPrecisionSpan, writer, null);
	}

	@Override
	public boolean isStopped() {
		StopListener parentStop = parentStopListener;
		return super.isStopped() || (parent != null && parent.isStopped()) || (parentStop != null && parentStop.isStopped());
	}

	@Override
	public String getFirstStoppedReason() {
		String reason = super.getFirstStoppedReason();
		return reason == null && parent != null ? parent.getFirstStoppedReason() : reason;
	}
}
