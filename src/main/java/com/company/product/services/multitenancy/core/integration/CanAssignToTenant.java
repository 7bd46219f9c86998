package com.company.product.services.multitenancy.core.integration;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;

/**
 * An inventory item that the master tenant can assign to tenants. A tenant's copy of the item
 * knows the VID of the master tenant's original.
 */
public interface CanAssignToTenant {

    String getMasterTenantVid();

    /**
     * A new copy of the item for a tenant, knowing the VID of the master tenant's original. Only the
     * items that are copied to tenants themselves, not through their parent, support it.
     */
    default Identifiable cloneInstance(String masterTenantVid) {
        throw new FeatureNotSupportedException("not copied to tenants: " + getClass().getSimpleName());
    }

    /**
     * Takes the values of the master tenant's original into this tenant copy, and returns it.
     */
    default Identifiable updateItem(Identifiable newItem) {
        throw new FeatureNotSupportedException("not copied to tenants: " + getClass().getSimpleName());
    }
}
