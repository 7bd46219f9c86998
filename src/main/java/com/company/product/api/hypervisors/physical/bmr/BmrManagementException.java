package com.company.product.api.hypervisors.physical.bmr;

public class BmrManagementException extends Exception {

	public BmrManagementException(String message) {
		super(message);
	}

	private static final long serialVersionUID = 1L;
}
