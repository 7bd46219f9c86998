package com.company.product.api.services.event.dto;

import java.util.List;

import lombok.Getter;

import org.joda.time.DateTime;

@Getter
public class EventListDto<T> {

    private final List<T> items;
    private final long total;
    private final DateTime serverTime;

    public EventListDto(final List<T> items, final long total, final DateTime serverTime) {
        this.items = items;
        this.total = total;
        this.serverTime = serverTime;
    }
}
