package com.company.product.services.core.model;

/**
 * A type of inventory item: a name and a UUID that stays the same across versions.
 */
public interface HasTypeId {

	/**
	 * The value that stands for the type in vids and stored data.
	 */
	String getValue();

	String getTypeName();

	Long getTypeUuid();
}
