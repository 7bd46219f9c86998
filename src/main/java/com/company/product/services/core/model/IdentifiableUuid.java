package com.company.product.services.core.model;

/**
 * An {@link Identifiable} that also carries a UUID.
 */
public interface IdentifiableUuid extends Identifiable {

	String getUuid();
}
