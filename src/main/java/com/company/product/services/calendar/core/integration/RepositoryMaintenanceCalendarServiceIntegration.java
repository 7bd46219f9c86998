package com.company.product.services.calendar.core.integration;

import com.company.product.services.backup.core.calendar.RepositoryMaintenanceCalendarService;
import com.company.product.services.calendar.core.integration.dto.CalendarEvent;
import com.company.product.services.util.schedule.model.Schedule;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Calendar events of the maintenance of backup repositories: self-healing, space reclaim and backup verification.
 */
@Service
public class RepositoryMaintenanceCalendarServiceIntegration implements CalendarServiceIntegration {

    @Autowired
    private RepositoryMaintenanceCalendarService repositoryMaintenanceCalendarService;

    @Override
    public List<CalendarEvent> collectFromRunningTargetItemExecutions(int maxEventCount) throws Exception {
        return repositoryMaintenanceCalendarService.collectFromRunningRepoMaintenanceExecution(maxEventCount);
    }

    /**
     * Repository schedules are read from the repositories themselves: the schedules of the item being edited belong to jobs.
     */
    @Override
    public List<CalendarEvent> calculateFromSchedules(String currentTargetItemVid, List<Schedule> currentTargetItemSchedules,
                                                      DateTime fromDate, DateTime toDate, int maxEventCount) throws Exception {
        return repositoryMaintenanceCalendarService.calculateFromSchedules(fromDate, toDate, maxEventCount);
    }

    @Override
    public List<CalendarEvent> collectFromFinishedTargetItemExecutions(DateTime fromDate, DateTime toDate, int maxEventCount) throws Exception {
        return repositoryMaintenanceCalendarService.collectFromFinishedRepoMaintenanceExecution(fromDate, toDate, maxEventCount);
    }
}
