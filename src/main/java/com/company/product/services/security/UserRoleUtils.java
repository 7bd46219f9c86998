package com.company.product.services.security;

import com.company.product.services.security.role.core.model.Role;

/**
 * Helpers shared by the user, role and AD group services.
 */
public final class UserRoleUtils {

    private UserRoleUtils() {
    }

    /**
     * The role name as the master tenant shows it: a role of a single tenant carries the tenant's
     * name, so that equal names of different tenants can be told apart. Elsewhere the plain name.
     */
    public static String getRoleName(String roleName, boolean masterTenant, Role.TENANT_TYPE tenantType, String tenantName) {
        if (masterTenant && Role.TENANT_TYPE.NORMAL == tenantType && tenantName != null && !tenantName.isEmpty()) {
            return roleName + " (" + tenantName + ")";
        }
        return roleName;
    }
}
