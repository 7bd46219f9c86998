package com.company.product.services.multitenancy.core.call;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Assigns the transporters with the given master tenant VIDs to a tenant, with the repositories
 * that were unassigned from it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TransporterTenantDiscoveryRequest {
    private String tenantUuid;
    private List<String> transMasterVid;
    private List<Long> unassignedRepositoryIDs;
}
