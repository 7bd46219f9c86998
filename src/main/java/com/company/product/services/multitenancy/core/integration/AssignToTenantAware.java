package com.company.product.services.multitenancy.core.integration;

public interface AssignToTenantAware {
}
