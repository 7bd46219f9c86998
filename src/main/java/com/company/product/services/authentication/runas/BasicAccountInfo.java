package com.company.product.services.authentication.runas;

import com.company.product.PlatformConstants;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;

import java.io.Serializable;
import java.util.Objects;

import org.springframework.security.core.Authentication;

/**
 * A plain, immutable account info. The factory methods capture the identity of the current thread
 * (the authenticated user and the current tenant identifier) or build the system identity.
 */
public class BasicAccountInfo implements AccountInfo, Serializable {

	private static final long serialVersionUID = 1L;

	private final Long userId;
	private final String tenantIdentifier;
	private final String name;

	public BasicAccountInfo(Long userId, String tenantIdentifier) {
		this(userId, tenantIdentifier, PlatformConstants.DEFAULT_SYSTEM_USER_ID.equals(userId) ? "SYSTEM" : null);
	}

	private BasicAccountInfo(Long userId, String tenantIdentifier, String name) {
		this.userId = userId;
		this.tenantIdentifier = tenantIdentifier;
		this.name = name;
	}

	/**
	 * The name of the authenticated user, when the account is the current one.
	 */
	private static String currentName() {
		Authentication auth = AuthenticationInfoService.getCurrentAuth();
		return auth != null ? auth.getName() : null;
	}

	/**
	 * The current user in the current tenant. Fails when no tenant identifier is set.
	 */
	public static BasicAccountInfo create() {
		return new BasicAccountInfo(AuthenticationInfoService.getCurrentUserId(), MultitenancyInfoService.getTenantIdentifier(), currentName());
	}

	public static BasicAccountInfo create(Long userId) {
		return new BasicAccountInfo(userId, MultitenancyInfoService.getTenantIdentifier());
	}

	public static BasicAccountInfo create(Long userId, String tid) {
		return new BasicAccountInfo(userId, tid);
	}

	/**
	 * The current user in the current tenant; work started without a user runs as the system user.
	 */
	public static BasicAccountInfo createCurrent() {
		Long userId = AuthenticationInfoService.getCurrentUserId();
		return userId != null
				? new BasicAccountInfo(userId, MultitenancyInfoService.getTenantIdentifier(), currentName())
				: new BasicAccountInfo(PlatformConstants.DEFAULT_SYSTEM_USER_ID, MultitenancyInfoService.getTenantIdentifier());
	}

	/**
	 * The current user and tenant, each null when not set.
	 */
	public static BasicAccountInfo createEvenIfEmpty() {
		return new BasicAccountInfo(AuthenticationInfoService.getCurrentUserId(), MultitenancyInfoService.getTenantIdentifierEvenIfEmpty(),
				currentName());
	}

	public static BasicAccountInfo createSystem() {
		return createSystem(MultitenancyInfoService.getTenantIdentifier());
	}

	public static BasicAccountInfo createSystem(String tid) {
		return new BasicAccountInfo(PlatformConstants.DEFAULT_SYSTEM_USER_ID, tid);
	}

	public static BasicAccountInfo createMasterSystem() {
		return createSystem("0");
	}

	@Override
	public Long getUserId() {
		return userId;
	}

	@Override
	public String getTenantIdentifier() {
		return tenantIdentifier;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof BasicAccountInfo)) {
			return false;
		}
		BasicAccountInfo that = (BasicAccountInfo) o;
		return Objects.equals(userId, that.userId) && Objects.equals(tenantIdentifier, that.tenantIdentifier);
	}

	@Override
	public int hashCode() {
		return Objects.hash(userId, tenantIdentifier);
	}

	@Override
	public String toString() {
		return "user " + userId + " in tenant " + tenantIdentifier;
	}
}
