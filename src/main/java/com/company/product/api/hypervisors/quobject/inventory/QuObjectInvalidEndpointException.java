package com.company.product.api.hypervisors.quobject.inventory;

public class QuObjectInvalidEndpointException extends Exception {

	private static final long serialVersionUID = 1L;
}
