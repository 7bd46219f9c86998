package com.company.product.services.core.model;

/**
 * A type of inventory item: a name and a UUID that stays the same across versions.
 */
public interface HasTypeId {

	String getTypeName();

	Long getTypeUuid();
}
