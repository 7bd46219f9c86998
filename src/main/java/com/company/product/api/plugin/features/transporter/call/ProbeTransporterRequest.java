package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * Asks a transporter whether it is reachable and what it is. A connection attempt that does not
 * complete within the timeout is retried after the retry interval, up to the given number of
 * retries.
 */
@Getter
@Builder
@ToString
public class ProbeTransporterRequest {
	/** Connect timeout of a probe that only checks whether a transporter answers. */
	public static final int TIMEOUT_IN_MILLISECONDS_FOR_QUICK_DETECTION = 3000;
	/** Write timeout of a probe that only checks whether a transporter answers. */
	public static final int WRITE_TIMEOUT_IN_MILLISECONDS_FOR_QUICK_DETECTION = 3000;

	private final TransporterHostInfo transporter;
	@Builder.Default
	private final int timeoutInMilliseconds = 30000;
	@Builder.Default
	private final int writeTimeoutInMilliseconds = 30000;
	@Builder.Default
	private final int retries = 0;
	@Builder.Default
	private final int retryIntervalInMilliseconds = 1000;
}
