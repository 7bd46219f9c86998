package com.company.product.services.multitenancy.core.integration;

import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.multitenancy.tenant.model.Tenant;

/**
 * A bean that assigns items to tenants and drops those assignments when a tenant goes away.
 */
public interface AssignToTenantAware {

    void removeReference(Tenant tenant) throws GenericServiceException;
}
