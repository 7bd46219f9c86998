package com.company.product.api.services.event.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class EventCounterHolderDto {

    private long error;
    private long warning;
    private long info;
}
