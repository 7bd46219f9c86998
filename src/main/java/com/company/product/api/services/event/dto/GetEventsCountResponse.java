package com.company.product.api.services.event.dto;

import lombok.Getter;

@Getter
public class GetEventsCountResponse {

    private final long count;

    public GetEventsCountResponse(final long count) {
        this.count = count;
    }
}
