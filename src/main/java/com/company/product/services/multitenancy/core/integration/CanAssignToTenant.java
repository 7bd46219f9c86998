package com.company.product.services.multitenancy.core.integration;

/**
 * An inventory item that the master tenant can assign to tenants. A tenant's copy of the item
 * knows the VID of the master tenant's original.
 */
public interface CanAssignToTenant {

    String getMasterTenantVid();
}
