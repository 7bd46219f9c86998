/*
 * Callback receiving a success flag, an optional error and a result.
 */
package com.company.product.services.core.request;

import com.company.product.services.core.annotations.N;

public interface CompletionHandler {
	void handle(final boolean success, @N final Throwable throwable, Object result);
}
