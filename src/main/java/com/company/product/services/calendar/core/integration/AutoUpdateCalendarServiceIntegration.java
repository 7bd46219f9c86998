package com.company.product.services.calendar.core.integration;

import com.company.product.services.autoupdate.core.calendar.AutoUpdateCalendarService;
import com.company.product.services.calendar.core.integration.dto.CalendarEvent;
import com.company.product.services.util.schedule.model.Schedule;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The calendar event of the next scheduled product update. Updates are shown only ahead: they leave no running or
 * finished events.
 */
@Service
public class AutoUpdateCalendarServiceIntegration implements CalendarServiceIntegration {

    @Autowired
    private AutoUpdateCalendarService autoUpdateCalendarService;

    @Override
    public List<CalendarEvent> collectFromRunningTargetItemExecutions(int maxEventCount) {
        return new ArrayList<>();
    }

    @Override
    public List<CalendarEvent> calculateFromSchedules(String currentTargetItemVid, List<Schedule> currentTargetItemSchedules,
                                                      DateTime fromDate, DateTime toDate, int maxEventCount) throws Exception {
        List<CalendarEvent> events = autoUpdateCalendarService.calculateFromSchedules(fromDate, toDate);
        return events.size() > maxEventCount ? events.subList(0, maxEventCount) : events;
    }

    @Override
    public List<CalendarEvent> collectFromFinishedTargetItemExecutions(DateTime fromDate, DateTime toDate, int maxEventCount) {
        return new ArrayList<>();
    }
}
