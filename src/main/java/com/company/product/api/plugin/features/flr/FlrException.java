package com.company.product.api.plugin.features.flr;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * A failure of a file-level recovery call, with its reason.
 */
public class FlrException extends Exception {
	private static final long serialVersionUID = 1L;

	public enum FlrFailureReason {
		INTERNAL_ERROR, TRANSPORTER_SOURCE_NOT_SUPPORTED_FORMAT, TRANSPORTER_SOURCE_UNREADABLE
	}

	private final FlrFailureReason reason;

	public FlrException(FlrFailureReason reason, String message, Throwable cause) {
		super(message, cause);
		this.reason = reason;
	}

	public FlrFailureReason getReason() {
		return reason;
	}

	/**
	 * The innermost cause, or this exception when it has none.
	 */
	public Throwable getRootCause() {
		Throwable root = ExceptionUtils.getRootCause(this);
		return root != null ? root : this;
	}
}
