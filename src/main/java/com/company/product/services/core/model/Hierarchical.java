package com.company.product.services.core.model;

/**
 * An item placed in a tree of items, with a parent and a condition found by the last discovery.
 */
public interface Hierarchical extends Identifiable {

	enum CONDITION {
		NORMAL,
		INACCESSIBLE,
		INACCESSIBLE_VIA_PROXY,
		NOT_FOUND;

		public boolean isNormal() {
			return this == NORMAL;
		}

		public boolean isNotFound() {
			return this == NOT_FOUND;
		}
	}

	Hierarchical getParent();

	CONDITION getCondition();

	void setCondition(CONDITION condition);

	boolean isAccessible();
}
