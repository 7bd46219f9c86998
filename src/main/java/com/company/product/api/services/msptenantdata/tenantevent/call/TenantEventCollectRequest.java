package com.company.product.api.services.msptenantdata.tenantevent.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class TenantEventCollectRequest {

    private DateTime latestDateTime;
    private Integer collectCount;
    private DateTime oldestDateTime;
    private int limitCollect;
    private int totalRecords;
    private boolean enabledDebugMode;
}
