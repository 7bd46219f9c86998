package com.company.product.services.msptenantdata.core.integration.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TenantDataCollectedSaveResponse {
    private String failedReason;
    private Throwable throwable;
    private boolean failed;
}
