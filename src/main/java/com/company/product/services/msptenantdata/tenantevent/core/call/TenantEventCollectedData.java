package com.company.product.services.msptenantdata.tenantevent.core.call;

import com.company.product.api.services.msptenantdata.tenantevent.dto.TenantEventDto;

import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.joda.time.DateTime;

/**
 * The events collected from a tenant in one turn: the events, which events the tenant has and
 * whether they are dismissed (first turn only), the tenant's whole limit and this turn's limit,
 * and the date range the turn collected around.
 */
@Getter
public class TenantEventCollectedData {

    private final List<TenantEventDto> tenantEventDtos;
    private final Map<Long, Boolean> eventIdToDismissedMap;
    private final Integer limit;
    private final Integer currentBatchLimit;
    private final DateTime latestDateTime;
    private final DateTime oldestDateTime;

    public TenantEventCollectedData(List<TenantEventDto> tenantEventDtos, Map<Long, Boolean> eventIdToDismissedMap, Integer limit,
            Integer currentBatchLimit, DateTime latestDateTime, DateTime oldestDateTime) {
        this.tenantEventDtos = tenantEventDtos;
        this.eventIdToDismissedMap = eventIdToDismissedMap;
        this.limit = limit;
        this.currentBatchLimit = currentBatchLimit;
        this.latestDateTime = latestDateTime;
        this.oldestDateTime = oldestDateTime;
    }
}
