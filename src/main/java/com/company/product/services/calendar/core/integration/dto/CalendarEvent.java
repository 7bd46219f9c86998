package com.company.product.services.calendar.core.integration.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * One entry of the calendar: a past, running or scheduled run of a job, a repository maintenance or a product update.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CalendarEvent {

    public enum TYPE {
        JOB, BR_SELF_HEAL, BR_SPACE_RECLAIM, BR_BACKUP_VERIFICATION, AUTO_UPDATE
    }

    public enum COLOR_ID {
        ENABLED, DISABLED, RUNNING, SUCCEEDED, FAILED, STOPPED, SKIPPED
    }

    private Integer id;
    private String title;
    private DateTime startDate;
    private DateTime endDate;
    private Boolean hasActualEndDate;
    private COLOR_ID colorId;
    private String targetVid;
    private String targetSubVid;
    private TYPE type;
}
