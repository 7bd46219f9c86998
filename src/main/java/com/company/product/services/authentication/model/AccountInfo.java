package com.company.product.services.authentication.model;

import com.company.product.PlatformConstants;

/**
 * The identity a piece of work runs under: a user and the tenant it acts in.
 */
public interface AccountInfo {

	Long getUserId();

	String getTenantIdentifier();

	/**
	 * The name the user is known by, when known.
	 */
	String getName();

	default boolean hasUser() {
		return getUserId() != null;
	}

	default boolean hasTenant() {
		return getTenantIdentifier() != null && !getTenantIdentifier().isEmpty();
	}

	default boolean isMasterTenant() {
		return "0".equals(getTenantIdentifier());
	}

	default boolean belongsToTenant(String tid) {
		return tid != null && tid.equals(getTenantIdentifier());
	}

	default boolean isSystemUser() {
		return PlatformConstants.DEFAULT_SYSTEM_USER_ID.equals(getUserId());
	}

	default boolean isAnonymousUser() {
		return PlatformConstants.DEFAULT_ANONYMOUS_USER_ID.equals(getUserId());
	}
}
