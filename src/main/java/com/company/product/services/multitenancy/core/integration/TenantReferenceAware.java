package com.company.product.services.multitenancy.core.integration;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.List;

/**
 * A bean that knows items referring to a tenant; a tenant with references cannot be removed.
 */
public interface TenantReferenceAware {

    List<? extends Identifiable> getReferences(Tenant tenant) throws Exception;
}
