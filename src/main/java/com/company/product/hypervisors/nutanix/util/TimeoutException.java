package com.company.product.hypervisors.nutanix.util;

/**
 * Checked exception. Each constructor passes its message and/or cause straight to Exception.
 */
public class TimeoutException extends Exception {

	public TimeoutException() {
		super();
	}

}
