package com.company.product.api.services.recovery.dto.exchange;

import com.company.product.api.services.recovery.dto.OlrExtendedInfoDto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Content of a calendar entry.
 */
@Getter
@AllArgsConstructor
public class CalendarExtendedInfoDto extends OlrExtendedInfoDto {

    private final Long start;
    private final Long end;
    private final String location;
    private final String attendees;
    private final EmailAttachmentDto[] attachments;
    private final TYPE type;
    private final String body;
    private final String bodyAlternative;
    private final RecipientInfoDto[] recipients;
    private final String[] categories;
    private final String remindMe;
    private final String calendar;

    public enum TYPE {
        PLAIN,
        RTF,
        HTML,
        OTHER
    }
}
