package com.company.product.api.hypervisors.quobject.inventory;

public class QuObjectInvalidEndpointException extends Exception {

	public QuObjectInvalidEndpointException() {
		super();
	}

	public QuObjectInvalidEndpointException(Throwable cause) {
		super(cause);
	}

	private static final long serialVersionUID = 1L;
}
