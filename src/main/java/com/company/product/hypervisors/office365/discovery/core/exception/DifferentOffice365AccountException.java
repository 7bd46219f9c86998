package com.company.product.hypervisors.office365.discovery.core.exception;

/**
 * Checked exception. Each constructor passes its message and/or cause straight to Exception.
 */
public class DifferentOffice365AccountException extends Exception {

	public DifferentOffice365AccountException() {
		super();
	}

}
