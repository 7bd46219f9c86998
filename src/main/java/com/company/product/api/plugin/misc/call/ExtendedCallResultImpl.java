package com.company.product.api.plugin.misc.call;

import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;

/**
 * Plain {@link ExtendedCallResult}, built through its factory methods.
 */
public class ExtendedCallResultImpl implements ExtendedCallResult {
	private final RESULT result;
	private final boolean canRetry;
	private final ReasonInfo reasonInfo;
	private final PluginEventHolder event;

	public ExtendedCallResultImpl(RESULT result, boolean canRetry, ReasonInfo reasonInfo, PluginEventHolder event) {
		this.result = result;
		this.canRetry = canRetry;
		this.reasonInfo = reasonInfo;
		this.event = event;
	}

	public static ExtendedCallResult succeeded() {
		return new ExtendedCallResultImpl(RESULT.OK, false, new ReasonInfo(REASON.NONE, null), null);
	}

	public static ExtendedCallResult stopped() {
		return new ExtendedCallResultImpl(RESULT.STOPPED, false, new ReasonInfo(REASON.NONE, null), null);
	}

	/**
	 * A failure that may or may not be retried; a null reason stands for {@link REASON#NONE}.
	 */
	public static ExtendedCallResult failed(boolean canRetry, REASON reason) {
		return new ExtendedCallResultImpl(RESULT.FAILED, canRetry, new ReasonInfo(reason == null ? REASON.NONE : reason, null), null);
	}

	@Override
	public RESULT getResult() {
		return result;
	}

	@Override
	public boolean canRetry() {
		return canRetry;
	}

	@Override
	public ReasonInfo getReasonInfo() {
		return reasonInfo;
	}

	@Override
	public PluginEventHolder getEvent() {
		return event;
	}
}
