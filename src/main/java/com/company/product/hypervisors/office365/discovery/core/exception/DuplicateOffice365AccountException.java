package com.company.product.hypervisors.office365.discovery.core.exception;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;

import lombok.Getter;

/**
 * Thrown when the account being added is already managed by another discovery item, which is
 * carried so that callers can name it.
 */
@Getter
public class DuplicateOffice365AccountException extends Exception {

	private final Office365DiscoveryItem existingDi;

	public DuplicateOffice365AccountException(Office365DiscoveryItem existingDi) {
		super();
		this.existingDi = existingDi;
	}

}
