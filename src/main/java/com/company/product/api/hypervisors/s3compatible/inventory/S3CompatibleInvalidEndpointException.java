package com.company.product.api.hypervisors.s3compatible.inventory;

public class S3CompatibleInvalidEndpointException extends Exception {

	private static final long serialVersionUID = 1L;
}
