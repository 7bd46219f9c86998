package com.company.product.services.calendar.core.integration;

import com.company.product.services.calendar.core.integration.dto.CalendarEvent;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.calendar.JobCalendarService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.schedule.model.Schedule;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Calendar events of jobs.
 */
@Service
public class JobCalendarServiceIntegration implements CalendarServiceIntegration {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private JobCalendarService jobCalendarService;

    @Override
    public List<CalendarEvent> collectFromRunningTargetItemExecutions(int maxEventCount) throws Exception {
        return jobCalendarService.collectFromRunningJobExecutions(maxEventCount);
    }

    @Override
    public List<CalendarEvent> calculateFromSchedules(String currentTargetItemVid, List<Schedule> currentTargetItemSchedules,
                                                      DateTime fromDate, DateTime toDate, int maxEventCount) throws Exception {
        Object item = currentTargetItemVid != null ? InventoryUtils.get(gr, currentTargetItemVid) : null;
        Job currentJob = item instanceof Job ? (Job) item : null;
        return jobCalendarService.calculateFromSchedules(currentJob, currentTargetItemSchedules, fromDate, toDate, maxEventCount);
    }

    @Override
    public List<CalendarEvent> collectFromFinishedTargetItemExecutions(DateTime fromDate, DateTime toDate, int maxEventCount) throws Exception {
        return jobCalendarService.collectFromFinishedJobExecutions(fromDate, toDate, maxEventCount);
    }
}
