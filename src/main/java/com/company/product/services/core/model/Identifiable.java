package com.company.product.services.core.model;

/**
 * An object with a database id and a name.
 */
public interface Identifiable {

	Long getId();

	String getName();

	/**
	 * The name shown to users; the name unless the item says otherwise.
	 */
	default String getDisplayName() {
		return getName();
	}
}
