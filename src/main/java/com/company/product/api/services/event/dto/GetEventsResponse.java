package com.company.product.api.services.event.dto;

import java.util.List;

import lombok.Getter;

import org.joda.time.DateTime;

@Getter
public class GetEventsResponse {

    private final DateTime serverTime;
    private final long total;
    private final List<EventDto> items;

    public GetEventsResponse(final List<EventDto> items, final long total, final DateTime serverTime) {
        this.items = items;
        this.total = total;
        this.serverTime = serverTime;
    }
}
