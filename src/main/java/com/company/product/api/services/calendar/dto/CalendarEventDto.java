package com.company.product.api.services.calendar.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Calendar event, as sent to and from the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CalendarEventDto {

    private Integer id;
    private DateTime startDate;
    private DateTime endDate;
    private String targetVid;
    private String title;
    private TYPE type;
    private String targetSubVid;
    private COLOR_ID colorId;
    private Boolean hasActualEndDate;

    public enum COLOR_ID {
        ENABLED,
        DISABLED,
        RUNNING,
        SUCCEEDED,
        FAILED,
        STOPPED,
        SKIPPED
    }

    public enum TYPE {
        JOB,
        BR_SELF_HEAL,
        BR_SPACE_RECLAIM,
        BR_BACKUP_VERIFICATION,
        AUTO_UPDATE
    }
}
