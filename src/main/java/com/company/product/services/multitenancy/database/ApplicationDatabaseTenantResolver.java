/*
 * Supplies Hibernate with the tenant of each new session by returning the current tenant
 * identifier, which MultitenancyPostAuthFilter sets per request.
 */
package com.company.product.services.multitenancy.database;

import com.company.product.services.multitenancy.core.MultitenancyInfoService;

import org.hibernate.context.spi.CurrentTenantIdentifierResolver;
import org.springframework.stereotype.Service;

@Service("applicationDatabaseTenantResolver")
public class ApplicationDatabaseTenantResolver implements CurrentTenantIdentifierResolver {

    public ApplicationDatabaseTenantResolver() {
    }

    @Override
    public String resolveCurrentTenantIdentifier() {
        return MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
    }

    @Override
    public boolean validateExistingCurrentSessions() {
        // Makes Hibernate check that an existing current session belongs to the resolved tenant.
        return true;
    }
}
