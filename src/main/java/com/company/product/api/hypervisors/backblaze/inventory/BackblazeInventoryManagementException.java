package com.company.product.api.hypervisors.backblaze.inventory;

public class BackblazeInventoryManagementException extends Exception {

	public BackblazeInventoryManagementException(Throwable cause) {
		super(cause);
	}

	private static final long serialVersionUID = 1L;
}
