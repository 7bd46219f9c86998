package com.company.product.services.multitenancy.fencing.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CollectTenantUsageStatisticResponse {
    private Long allocatedBackupStorage;
    private Long usedBackupStorage;
}
