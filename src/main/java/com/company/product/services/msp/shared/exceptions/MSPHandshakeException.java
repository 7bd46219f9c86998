package com.company.product.services.msp.shared.exceptions;

import com.company.product.services.core.service.GenericServiceException;

/**
 * The handshake between the MSP and a remote tenant failed.
 */
public class MSPHandshakeException extends GenericServiceException {

	public MSPHandshakeException() {
	}

	public MSPHandshakeException(String message) {
		super(message);
	}

	public MSPHandshakeException(String message, Throwable cause) {
		super(message, cause);
	}

	public MSPHandshakeException(Throwable cause) {
		super(cause);
	}
}
