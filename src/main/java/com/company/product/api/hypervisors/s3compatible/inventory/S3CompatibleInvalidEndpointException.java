package com.company.product.api.hypervisors.s3compatible.inventory;

public class S3CompatibleInvalidEndpointException extends Exception {

	public S3CompatibleInvalidEndpointException() {
		super();
	}

	public S3CompatibleInvalidEndpointException(Throwable cause) {
		super(cause);
	}

	private static final long serialVersionUID = 1L;
}
