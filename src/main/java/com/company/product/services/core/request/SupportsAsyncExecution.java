package com.company.product.services.core.request;

/**
 * A request that its operation may run in the background, reporting the end through {@link #success()} or {@link #failure(Throwable)}.
 */
public interface SupportsAsyncExecution {

	boolean isAsync();

	void success();

	void failure(Throwable throwable);
}
