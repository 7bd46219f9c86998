package com.company.product.api.plugin.features.tape;

/**
 * A failure of a tape device or cartridge call, with its reason.
 */
public class TapeException extends Exception {
	private static final long serialVersionUID = 1L;

	private TapeConstants.REASON reason;

	public TapeException() {
		super();
	}

	public TapeException(String message) {
		super(message);
	}

	/**
	 * Keeps the reason of the failure it wraps.
	 */
	public TapeException(String message, TapeException cause) {
		super(message, cause);
		this.reason = cause.getReason();
	}

	public TapeConstants.REASON getReason() {
		return reason;
	}

	public TapeException setReason(TapeConstants.REASON reason) {
		this.reason = reason;
		return this;
	}
}
