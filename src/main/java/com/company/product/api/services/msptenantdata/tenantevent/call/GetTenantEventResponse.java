package com.company.product.api.services.msptenantdata.tenantevent.call;

import com.company.product.api.services.msptenantdata.tenantevent.dto.TenantEventDto;

import java.util.List;

import lombok.Getter;

import org.joda.time.DateTime;

@Getter
public class GetTenantEventResponse {

    private final DateTime serverTime;
    private final long total;
    private final List<TenantEventDto> items;
    private final boolean limitReached;

    public GetTenantEventResponse(final List<TenantEventDto> items, final long total, final DateTime serverTime, final boolean limitReached) {
        this.items = items;
        this.total = total;
        this.serverTime = serverTime;
        this.limitReached = limitReached;
    }
}
