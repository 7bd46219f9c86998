package com.company.product.api.services.calendar;

import com.company.product.api.services.calendar.dto.CalendarEventDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.ui.api.filter.ListResponse;

import org.joda.time.DateTime;

/**
 * Remote API of the calendar of past, running and scheduled executions.
 */
public interface CalendarManagement {

    ListResponse<CalendarEventDto> getCalendarEvents(DateTime fromDate, DateTime toDate, int clientTimeOffsetToUtc, Integer maxEventCount) throws CalendarManagementException;

    ListResponse<CalendarEventDto> getTargetItemCalendarEvents(String currentTargetItemVid, ScheduleDto[] currentTargetItemSchedules, String currentTargetItemName, DateTime fromDate, DateTime toDate, int clientTimeOffsetToUtc, Integer maxEventCount) throws CalendarManagementException;
}
