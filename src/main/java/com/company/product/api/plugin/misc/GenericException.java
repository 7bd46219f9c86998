package com.company.product.api.plugin.misc;

/**
 * A failure inside a plugin.
 */
public class GenericException extends Exception {
	private static final long serialVersionUID = 1L;

	private final boolean notAuthorizedException;

	public GenericException(String message) {
		super(message);
		this.notAuthorizedException = false;
	}

	public GenericException(Throwable cause) {
		super(cause);
		this.notAuthorizedException = false;
	}

	public GenericException(String message, Throwable cause) {
		super(message, cause);
		this.notAuthorizedException = false;
	}

	public GenericException(String message, boolean notAuthorizedException) {
		super(message);
		this.notAuthorizedException = notAuthorizedException;
	}

	/**
	 * True when the hypervisor refused the plugin's credentials.
	 */
	public boolean isNotAuthorizedException() {
		return notAuthorizedException;
	}
}
