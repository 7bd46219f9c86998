package com.company.product.services.msptenantdata.tenantstatistic.core.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TenantStatistics {
    private Long repositoryAllocatedAvailableStorage;
    private Long repositoryAllocatedUsedStorage;
    private Long repositoryAvailableStorage;
    private Long repositoryUsedStorage;
}
