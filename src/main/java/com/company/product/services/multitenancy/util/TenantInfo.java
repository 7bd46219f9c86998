package com.company.product.services.multitenancy.util;

import com.company.product.services.multitenancy.tenant.model.Tenant;

import lombok.Getter;

/**
 * A cached, immutable view of a tenant: its name, numeric id, identifier (UUID, "0" for the
 * master tenant) and state.
 */
@Getter
public class TenantInfo {

	private final String name;
	private final Long tenantId;
	private final String identifier;
	private final boolean enabled;
	private final boolean remoteTenant;

	public TenantInfo(String name, Long tenantId, String identifier, boolean enabled, boolean remoteTenant) {
		this.name = name;
		this.tenantId = tenantId;
		this.identifier = identifier;
		this.enabled = enabled;
		this.remoteTenant = remoteTenant;
	}

	public TenantInfo(Tenant tenant) {
		this(tenant.getName(), tenant.getId(), tenant.getUuid(),
				tenant.getStateInfo() != null && Boolean.TRUE.equals(tenant.getStateInfo().getEnabled()), tenant.isRemoteTenant());
	}

	public TenantInfo(TenantInfo other) {
		this(other, other.enabled);
	}

	public TenantInfo(TenantInfo other, boolean enabled) {
		this(other.name, other.tenantId, other.identifier, enabled, other.remoteTenant);
	}

	public static TenantInfo createMasterTenant(boolean enabled) {
		return new TenantInfo("Master", 0L, "0", enabled, false);
	}

	public boolean isMasterTenant() {
		return "0".equals(identifier);
	}
}
