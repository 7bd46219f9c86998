package com.company.product.services.core.model;

/**
 * An object with a database id and a name.
 */
public interface Identifiable {

	Long getId();

	String getName();

	/**
	 * The item's UUID, null for an item that has none.
	 */
	default String getUuid() {
		return null;
	}

	/**
	 * The name shown to users; the name unless the item says otherwise.
	 */
	default String getDisplayName() {
		return getName();
	}
}
