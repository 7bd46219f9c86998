package com.company.product.api.services.recovery.dto.exchange;

import com.company.product.api.services.recovery.dto.RecoverableItemDto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An Exchange calendar entry.
 */
@Getter
@AllArgsConstructor
public class CalendarDto extends RecoverableItemDto {

    private final String organizer;
    private final Long timestamp;
    private final boolean attachments;
    private final IMPORTANCE importance;
    private final boolean flagged;
    private final boolean reminder;
    private final Long start;
    private final Long end;
    private final String location;
    private final String attendees;
    private final String categories;

    public enum IMPORTANCE {
        LOW,
        NORMAL,
        HIGH
    }
}
