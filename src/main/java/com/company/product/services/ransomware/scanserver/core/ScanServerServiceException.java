/*
 * Represents a scan-server service failure that can carry an optional
 * ScanServerServiceConstants.REASON along with the usual message and cause. reason stays null
 * unless one of the reason-taking constructors sets it, and Lombok generates getReason and
 * toString.
 */
package com.company.product.services.ransomware.scanserver.core;

import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.ransomware.scanserver.ScanServerServiceConstants;

import lombok.Getter;
import lombok.ToString;

@ToString
public class ScanServerServiceException extends GenericServiceException
{
	@Getter
	private ScanServerServiceConstants.REASON reason = null;

	public ScanServerServiceException() {
		super();
	}

	public ScanServerServiceException(String message) {
		super(message);
	}

	public ScanServerServiceException(final Throwable cause) {

		this(cause, (ScanServerServiceConstants.REASON)null);
	}

	public ScanServerServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public ScanServerServiceException(final ScanServerServiceConstants.REASON reason) {
		// String.valueOf turns a null description into the text "null"; a null reason throws
		// NullPointerException at getDescription.
		super(String.valueOf(reason.getDescription()));
		this.reason = reason;
	}

	public ScanServerServiceException(final Throwable cause, final ScanServerServiceConstants.REASON reason) {
		super(cause);
		this.reason = reason;
	}

	public ScanServerServiceException(final String message, final ScanServerServiceConstants.REASON reason) {
		super(message);
		this.reason = reason;
	}
}
