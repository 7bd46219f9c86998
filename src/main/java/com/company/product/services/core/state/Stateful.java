package com.company.product.services.core.state;

/**
 * An item with a state. The ordinal of a state is stored in the database, so new states go last.
 */
public interface Stateful {

	enum STATE {
		OK,
		WARNING,
		ERROR,
		INACCESSIBLE;

		public boolean isOk() {
			return this == OK;
		}

		public boolean isInaccessible() {
			return this == INACCESSIBLE;
		}
	}
}
