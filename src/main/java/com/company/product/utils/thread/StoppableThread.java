package com.company.product.utils.thread;

import com.company.product.services.i18n.keys.I18nKey;

/**
 * A thread that is asked to stop, rather than killed: {@link #shutdown(Thread, Enum, I18nKey)} marks it shut down, which its loop checks
 * through {@link #isShutdown()}, and wakes it.
 */
public class StoppableThread extends Thread {

	private volatile boolean shutdown;

	public boolean isShutdown() {
		return shutdown;
	}

	/**
	 * Asks the thread to stop, for the reason given.
	 */
	public void shutdown(Thread thread, Enum<?> reason, I18nKey reasonDescription) {
		shutdown = true;
		onShutdown(thread, reason, reasonDescription);
	}

	/**
	 * Wakes the thread so that it sees the request; subclasses may do more.
	 */
	protected void onShutdown(Thread thread, Enum reason, I18nKey reasonDescription) {
		thread.interrupt();
	}
}
