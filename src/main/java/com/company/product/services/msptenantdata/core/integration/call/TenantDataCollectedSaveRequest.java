package com.company.product.services.msptenantdata.core.integration.call;

import com.company.product.services.msptenantdata.core.operation.dto.TenantDataCollectInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TenantDataCollectedSaveRequest {
    private Object collectedData;
    private int count;
    private TenantDataCollectInfo tenantDataCollectDto;
    private boolean debugMode;
}
