package com.company.product.api.services.calendar.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CalendarEventDto {

    public enum COLOR_ID {
    }

    public enum TYPE {
    }
}
