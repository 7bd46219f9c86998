package com.company.product.services.multitenancy.core.lifecycle;

/**
 * A participant in the tenant lifecycle. TenantInitializationService calls each phase for every
 * tenant that is enabled, disabled or removed; a participant implements the phases it needs.
 */
public interface TenantLifecycleAware {

	default void tenantEnable(TenantLifecycleRequest request) throws Exception {
	}

	default void tenantAfterEnable(TenantLifecycleRequest request) {
	}

	default void tenantDisable(TenantLifecycleRequest request) throws Exception {
	}

	default void tenantAfterDisable(TenantLifecycleRequest request) {
	}

	default void tenantRemove(TenantRemoveLifecycleRequest request) {
	}

	default void tenantAfterRemove(TenantRemoveLifecycleRequest request) {
	}
}
