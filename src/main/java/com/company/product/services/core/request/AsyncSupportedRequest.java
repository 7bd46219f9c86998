/*
 * Request whose outcome is sent to an optional CompletionHandler instead of the base success and
 * failure handling, and which also carries an async flag.
 */
package com.company.product.services.core.request;

/**
 * A request that supports async execution.
 *
 */
public class AsyncSupportedRequest extends AbstractRequest implements SupportsAsyncExecution {
	private boolean async = false;
	private CompletionHandler callback;

	/**
	 * Async and callback are set on the target before super.copyTo, which copies the base state;
	 * the target is returned with its own generic type so calls can be chained.
	 */
	public <T extends AsyncSupportedRequest> T copyTo(final T target) {
		target.setAsync(async).setCallback(callback);
		super.copyTo(target);
		return target;
	}

	@Override
	public void failure(final Throwable throwable) {
		if (callback != null) {
			callback.handle(false, throwable, null);
		} else {
			super.failure(throwable);
		}
	}

	@Override
	public void success() {
		if (callback != null) {
			callback.handle(true, null, null);
		} else {
			super.success();
		}
	}

	/**
	 * Without a callback the result is dropped and the plain base success() runs.
	 */
	public void success(Object result) {
		if (callback != null) {
			callback.handle(true, null, result);
		} else {
			super.success();
		}
	}

	public CompletionHandler getCallback() {
		return callback;
	}

	public AsyncSupportedRequest setCallback(final CompletionHandler callback) {
		this.callback = callback;
		return this;
	}

	@Override
	public boolean isAsync() {
		return async;
	}

	public AsyncSupportedRequest setAsync(final boolean async) {
		this.async = async;
		return this;
	}
}
