package com.company.product.utils.net;

/**
 * An HTTP request could not be made or answered.
 */
public class HttpUtilsException extends Exception {

	public HttpUtilsException(String message) {
		super(message);
	}

	public HttpUtilsException(String message, Throwable cause) {
		super(message, cause);
	}
}
