package com.company.product.services.licensing.core.model;

import com.company.product.services.multitenancy.util.TenantLocal;

/**
 * Holds the loaded licensing state of each tenant. Code that reads and changes a state together
 * synchronizes on STATE.
 */
public final class LicensingStateHolder {

	public static final TenantLocal<LicensingState> STATE = new TenantLocal<LicensingState>();

	private LicensingStateHolder() {
	}
}
