package com.company.product.services.msptenantdata.core.integration.call;

import com.company.product.services.msptenantdata.core.operation.dto.TenantDataCollectInfo;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Data collected from a tenant, to be saved: which collection round it came from (count), the
 * tenant, the data and whether the tenant's collection logs in debug mode.
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class TenantDataCollectedSaveRequest {
    private Object collectedData;
    private int count;
    private TenantDataCollectInfo tenantDataCollectDto;
    private boolean debugMode;

    public TenantDataCollectedSaveRequest(int count, TenantDataCollectInfo tenantDataCollectDto, Object collectedData, boolean debugMode) {
        this.count = count;
        this.tenantDataCollectDto = tenantDataCollectDto;
        this.collectedData = collectedData;
        this.debugMode = debugMode;
    }
}
