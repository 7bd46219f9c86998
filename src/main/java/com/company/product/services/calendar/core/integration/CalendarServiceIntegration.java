package com.company.product.services.calendar.core.integration;

import com.company.product.services.calendar.core.integration.dto.CalendarEvent;
import com.company.product.services.util.schedule.model.Schedule;

import java.util.List;

import org.joda.time.DateTime;

/**
 * A source of calendar events. Each integration answers for one kind of target item, at most maxEventCount events a call.
 */
public interface CalendarServiceIntegration {

    List<CalendarEvent> collectFromRunningTargetItemExecutions(int maxEventCount) throws Exception;

    /**
     * @param currentTargetItemVid the item being edited, whose unsaved schedules stand in for its saved ones; may be null
     */
    List<CalendarEvent> calculateFromSchedules(String currentTargetItemVid, List<Schedule> currentTargetItemSchedules,
                                               DateTime fromDate, DateTime toDate, int maxEventCount) throws Exception;

    List<CalendarEvent> collectFromFinishedTargetItemExecutions(DateTime fromDate, DateTime toDate, int maxEventCount) throws Exception;
}
