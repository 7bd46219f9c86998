package com.company.product.services.msptenantdata.core.integration.call;

import com.company.product.services.msptenantdata.core.operation.dto.TenantDataCollectInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TenantDataCollectRequest {
    private Integer collectCount;
    private TenantDataCollectInfo tenantDataCollectInfo;
    private String tenantId;
}
