package com.company.product.services.msptenantdata.tenantevent.core.call;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class TenantEventCollectedData {
    private Integer currentBatchLimit;
    private Map<Long, Boolean> eventIdToDismissedMap;
    private DateTime latestDateTime;
    private DateTime oldestDateTime;
}
