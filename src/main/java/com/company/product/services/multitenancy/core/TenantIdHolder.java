package com.company.product.services.multitenancy.core;

/**
 * Holds the identifier of the tenant the current thread works for.
 */
final class TenantIdHolder {

	private static final ThreadLocal<String> TENANT_ID = new ThreadLocal<String>();

	private TenantIdHolder() {
	}

	static String getTenantId() {
		return TENANT_ID.get();
	}

	static void setTenantId(String tid) {
		if (tid == null) {
			TENANT_ID.remove();
		} else {
			TENANT_ID.set(tid);
		}
	}
}
