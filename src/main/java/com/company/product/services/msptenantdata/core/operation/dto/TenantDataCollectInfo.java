package com.company.product.services.msptenantdata.core.operation.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TenantDataCollectInfo {
    private Long id;
    private String name;
    private String uuid;
    private boolean enabledDebugMode;
    private boolean remoteTenant;
}
