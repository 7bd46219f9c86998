package com.company.product.services.core.progress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A stop listener that is stopped by {@link #stop()}, keeping the reasons given and telling the callbacks added to it.
 */
public class DefaultStopListener implements StopListener {

	/**
	 * Called once when the listener is first stopped, with the reasons given so far.
	 */
	@FunctionalInterface
	public interface StopCallback {
		void stopped(List<String> reasons);
	}

	private volatile boolean stopped;
	private final List<String> reasons = new CopyOnWriteArrayList<>();
	private final List<StopCallback> callbacks = new CopyOnWriteArrayList<>();

	@Override
	public boolean isStopped() {
		return stopped;
	}

	public void stop() {
		stop((String) null);
	}

	/**
	 * Stops the listener for every reason given; with none, as {@link #stop()}.
	 */
	public void stop(String... reasons) {
		if (reasons == null || reasons.length == 0) {
			stop((String) null);
			return;
		}
		for (String reason : reasons) {
			stop(reason);
		}
	}

	/**
	 * Stops the listener for every reason given, each rendered with String.valueOf; with none, as
	 * {@link #stop()}.
	 */
	public void stop(Object... reasons) {
		if (reasons == null || reasons.length == 0) {
			stop((String) null);
			return;
		}
		for (Object reason : reasons) {
			stop(reason == null ? null : String.valueOf(reason));
		}
	}

	/**
	 * Stops the listener for the reason (which may be null). The callbacks run on the first stop only.
	 */
	public void stop(String reason) {
		boolean first;
		synchronized (this) {
			if (reason != null) {
				reasons.add(reason);
			}
			first = !stopped;
			stopped = true;
		}
		if (first) {
			List<String> given = Collections.unmodifiableList(new ArrayList<>(reasons));
			for (StopCallback callback : callbacks) {
				callback.stopped(given);
			}
		}
	}

	/**
	 * The first reason given for stopping, or null.
	 */
	public String getFirstStoppedReason() {
		return reasons.isEmpty() ? null : reasons.get(0);
	}

	public void addCallback(StopCallback callback) {
		callbacks.add(callback);
	}

	/**
	 * @throws ExecutionStoppedException when the listener is stopped, with the first reason as message
	 */
	public void assertNotStopped() throws ExecutionStoppedException {
		if (isStopped()) {
			throw new ExecutionStoppedException(getFirstStoppedReason());
		}
	}
}
