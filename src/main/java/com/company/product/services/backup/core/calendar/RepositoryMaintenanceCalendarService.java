/*
 * Builds calendar events for backup repository maintenance (self-heal, space reclaim and backup
 * verification) from three sources: executions still running, executions finished in a date range,
 * and future runs projected from each repository's enabled maintenance schedules. All three paths
 * map the maintenance type to a calendar event type and a localized title through shared helpers.
 * Projected runs take their duration from getEstimateMillis, which averages recent successful
 * executions. Every public collector wraps any failure, including an unsupported type or state, in
 * RepoMaintenanceCalendarServiceException.
 */
package com.company.product.services.backup.core.calendar;

import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.execution.RepoMaintenanceExecutionServiceException;
import com.company.product.services.backup.repository.execution.RepositoryMaintenanceExecutionService;
import com.company.product.services.backup.repository.execution.model.MaintenanceExecution;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryMaintenanceInfo;
import com.company.product.services.calendar.core.CalendarScheduleUtils;
import com.company.product.services.calendar.core.integration.dto.CalendarEvent;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.core.ScheduleCalculationService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RepositoryMaintenanceCalendarService {
    @Autowired
    GenericResolver genericResolver;
    @Autowired
    ScheduleCalculationService scheduleCalculationService;
    @Autowired
    BackupRepositoryService backupRepositoryService;
    @Autowired
    RepositoryMaintenanceExecutionService repositoryMaintenanceExecutionService;
    @Autowired
    private SystemFormatsResolver systemFormatsResolver;

    /**
     * Asks the execution service for at most maxEventCount running executions and returns one
     * RUNNING-colored event per execution, each ending at the current time with hasActualEndDate
     * false because the run has not ended yet.
     */
    public List<CalendarEvent> collectFromRunningRepoMaintenanceExecution(int maxEventCount) throws RepoMaintenanceCalendarServiceException {
        try {
            // Read once before the loop, so every running event in one call gets the same end
            // time.
            DateTime now = DatetimeUtils.getCurrentDatetime();

            List<MaintenanceExecution> maintenanceExecutions = repositoryMaintenanceExecutionService.getRunningExecutions(maxEventCount);
            List<CalendarEvent> calendarEvents = new ArrayList<>(maintenanceExecutions.size());
            for (MaintenanceExecution maintenanceExecution : maintenanceExecutions) {
                // The execution's repository is reattached through genericResolver before its name
                // and vid are read from it.
                BackupRepository backupRepository = genericResolver.reattach(maintenanceExecution.getRepository());
                CalendarEvent eventDto = new CalendarEvent()
                    .setType(getCalendarEventType(maintenanceExecution.getType()))
                    .setTitle(getCalendarEventTitle(backupRepository.getNameDesired(), maintenanceExecution.getType()))
                    .setColorId(CalendarEvent.COLOR_ID.RUNNING)
                    .setTargetVid(InventoryTypeService.toVid(backupRepository))
                    .setTargetSubVid(InventoryTypeService.toVid(maintenanceExecution))
                    .setStartDate(maintenanceExecution.getStarted())
                    .setEndDate(now)
                    .setHasActualEndDate(false);
                calendarEvents.add(eventDto);
            }
            return calendarEvents;
        } catch (Throwable t) {
            throw new RepoMaintenanceCalendarServiceException(t);
        }
    }


    /**
     * Returns one event per execution that finished between fromDate and toDate, capped at
     * maxEventCount by the service. It uses the recorded finish time as the end date and colors
     * each event by its final state.
     */
    public List<CalendarEvent> collectFromFinishedRepoMaintenanceExecution(DateTime fromDate, DateTime toDate, int maxEventCount) throws RepoMaintenanceCalendarServiceException {
        try {
            List<MaintenanceExecution> maintenanceExecutions = repositoryMaintenanceExecutionService.getFinishedExecutions(fromDate, toDate, maxEventCount);

            List<CalendarEvent> calendarEvents = new ArrayList<>(maintenanceExecutions.size());
            for (MaintenanceExecution maintenanceExecution : maintenanceExecutions) {
                BackupRepository backupRepository = genericResolver.reattach(maintenanceExecution.getRepository());
                CalendarEvent eventDto = new CalendarEvent()
                    .setType(getCalendarEventType(maintenanceExecution.getType()))
                    .setTitle(getCalendarEventTitle(backupRepository.getNameDesired(), maintenanceExecution.getType()))
                    .setColorId(getColorId(maintenanceExecution.getState()))
                    .setTargetVid(InventoryTypeService.toVid(backupRepository))
                    .setTargetSubVid(InventoryTypeService.toVid(maintenanceExecution))
                    .setStartDate(maintenanceExecution.getStarted())
                    .setEndDate(maintenanceExecution.getFinished())
                    .setHasActualEndDate(true);
                calendarEvents.add(eventDto);
            }
            return calendarEvents;
        } catch (Throwable t) {
            throw new RepoMaintenanceCalendarServiceException(t);
        }
    }


    /**
     * Projects planned maintenance runs for every repository between fromDate and toDate. Each
     * projected run spans from its start to start plus the estimated duration. maxEventCount is
     * only checked before a repository's events are added, so the result can exceed it.
     */
    public List<CalendarEvent> calculateFromSchedules(DateTime fromDate, DateTime toDate, int maxEventCount) throws RepoMaintenanceCalendarServiceException {
        try {
            List<CalendarEvent> calendarEvents = new ArrayList<>();

            List<BackupRepository> backupRepositories = genericResolver.getAll(BackupRepository.class);
            // An empty repository list returns the empty list at once, before any schedule is
            // calculated.
            if (backupRepositories.isEmpty()) {
                return calendarEvents;
            }
            for (BackupRepository backupRepository : backupRepositories) {
                Map<MaintenanceExecution.TYPE, Schedule> repoMaintenanceScheduleMap = getSchedulesFromRepository(backupRepository);

                // Repositories without an enabled schedule are skipped before the count check, so
                // they never end the loop.
                if (repoMaintenanceScheduleMap.isEmpty()) {
                    continue;
                }
                // Only whole repositories are counted. For example, with maxEventCount 10, a first
                // repository that yields 8 events lets the second one start (8 < 10); if it adds
                // 6, the method returns 14 events.
                if (calendarEvents.size() >= maxEventCount) {
                    return calendarEvents;
                }

                String targetVid = InventoryTypeService.toVid(backupRepository);
                for (Map.Entry<MaintenanceExecution.TYPE, Schedule> mSchedule : repoMaintenanceScheduleMap.entrySet()) {

                    Schedule scheduleValue = mSchedule.getValue();
                    // This is recomputed for each schedule entry, and each call queries the
                    // succeeded executions again. The same value sets both the run-time window and
                    // each event's end.
                    long estimatedMillis = getEstimateMillis();

                    // The system's configured first day of week is converted to the schedule enum
                    // and passed along with the schedule and the date window.
                    List<DateTime> runDates = CalendarScheduleUtils.getRunDateTimes(scheduleCalculationService, scheduleValue, fromDate, toDate, estimatedMillis,
                            DtoHelperService.convertTo(ScheduleConstants.FIRST_DAY_OF_WEEK.class, systemFormatsResolver.getFirstDayOfWeek()));
                    // The title depends only on the repository and the maintenance type, so it is
                    // built once per schedule and not once per run date.
                    String eventTitle = getCalendarEventTitle(backupRepository.getNameDesired(), mSchedule.getKey());

                    for (DateTime runDate : runDates) {
                        // Planned events carry no sub-vid because no execution exists for them
                        // yet; they are colored ENABLED and have no actual end date.
                        CalendarEvent eventDto = new CalendarEvent()
                            .setType(getCalendarEventType(mSchedule.getKey()))
                            .setTitle(eventTitle)
                            .setColorId(CalendarEvent.COLOR_ID.ENABLED)
                            .setTargetVid(targetVid)
                            .setStartDate(runDate)
                            .setEndDate(runDate.plus(estimatedMillis))
                            .setHasActualEndDate(false);
                        calendarEvents.add(eventDto);
                    }
                }
            }

            return calendarEvents;
        } catch (Throwable t) {
            throw new RepoMaintenanceCalendarServiceException(t);
        }
    }

    /**
     * All three supported types share one title template, filled with the repository name and the
     * localized maintenance name. Any other type throws FeatureNotSupportedException.
     */
    public String getCalendarEventTitle(String repositoryName, MaintenanceExecution.TYPE maintenanceType) {
        switch (maintenanceType) {
            case SELF_HEAL:
                return Lang.get("calendar.event.repository.maintenance.title"
                    , repositoryName, Lang.get("calendar.event.repository.maintenance.selfheal.name"));
            case SPACE_RECLAIM:
                return Lang.get("calendar.event.repository.maintenance.title"
                    , repositoryName, Lang.get("calendar.event.repository.maintenance.reclaim.name"));
            case BACKUP_VERIFICATION:
                return Lang.get("calendar.event.repository.maintenance.title"
                    , repositoryName, Lang.get("calendar.event.repository.maintenance.verification.name"));
            default:
                throw new FeatureNotSupportedException("Not supported type of repository maintenance execution");
        }
    }

    /**
     * Averages the durations of recently succeeded executions, falling back to one hour when there
     * is too little data. The service is asked for 11 executions, but the loop skips the last one
     * returned. So at most 10 durations are summed, divided by size minus one.
     */
    public long getEstimateMillis() throws RepoMaintenanceExecutionServiceException {
        // 1 hour
        long estimatedMillis = 60L * 60L * 1000L;
        List<MaintenanceExecution> executions = repositoryMaintenanceExecutionService.getSucceededExecutions(11);
        // With zero or one execution returned the loop would have nothing to average, so the
        // one-hour default is kept.
        if (executions.size() > 1) { // If not enough data, then default value 1 hour
            long totalTime = 0L;
            for (int i = 0; i < executions.size() - 1; i++) {
                final MaintenanceExecution execution = executions.get(i);
                // An execution missing its start or finish time adds nothing to the total but is
                // still counted in the divisor. For example, three executions whose first two are
                // 40 minutes and missing give 40 / 2 = 20 minutes.
                if (execution.getFinished() != null && execution.getStarted() != null) {
                    totalTime += execution.getFinished().getMillis() - execution.getStarted().getMillis();
                }
            }
            // Integer division drops any fractional millisecond.
            estimatedMillis = totalTime / (executions.size() - 1);
        }
        return estimatedMillis;
    }

    /**
     * Maps each supported maintenance type to its calendar event type, and throws
     * FeatureNotSupportedException for any other type.
     */
    public CalendarEvent.TYPE getCalendarEventType(MaintenanceExecution.TYPE maintenanceType) {
        switch (maintenanceType) {
            case SELF_HEAL:
                return CalendarEvent.TYPE.BR_SELF_HEAL;
            case SPACE_RECLAIM:
                return CalendarEvent.TYPE.BR_SPACE_RECLAIM;
            case BACKUP_VERIFICATION:
                return CalendarEvent.TYPE.BR_BACKUP_VERIFICATION;
            default:
                throw new FeatureNotSupportedException("Unsupported repository maintenance execution type");
        }
    }

    /**
     * Used only for finished executions. Only SUCCEEDED, FAILED and STOPPED have colors, and any
     * other state throws, which aborts the caller.
     */
    public CalendarEvent.COLOR_ID getColorId(MaintenanceExecution.STATE state) {
        switch (state) {
            case SUCCEEDED:
                return CalendarEvent.COLOR_ID.SUCCEEDED;
            case FAILED:
                return CalendarEvent.COLOR_ID.FAILED;
            case STOPPED:
                return CalendarEvent.COLOR_ID.STOPPED;
            default:
                throw new FeatureNotSupportedException("Unsupported repository maintenance execution state");
        }
    }

    /**
     * Returns at most three schedules, keyed by maintenance type; a repository with nothing
     * enabled gives an empty map. Because it is a HashMap, the order in which
     * calculateFromSchedules visits the types is not fixed.
     */
    public Map<MaintenanceExecution.TYPE, Schedule> getSchedulesFromRepository(BackupRepository backupRepository) {

        Map<MaintenanceExecution.TYPE, Schedule> schedules = new HashMap<>();

        BackupRepositoryMaintenanceInfo brMaintenanceInfo = backupRepository.getMaintenanceInfo();

        // Each schedule counts only when its enable flag is set, so a stored schedule whose flag
        // is off is ignored.
        Schedule selfHealSchedule = (!brMaintenanceInfo.getSelfHeal()) ? null : brMaintenanceInfo.getSelfHealScheduleDesired();
        Schedule verificationSchedule = (!brMaintenanceInfo.getUseVerificationSchedule()) ? null : brMaintenanceInfo.getVerificationScheduleDesired();
        Schedule consolidationSchedule = (!brMaintenanceInfo.getUseConsolidationSchedule()) ? null : brMaintenanceInfo.getConsolidationScheduleDesired();

        if (selfHealSchedule != null) {
            schedules.put(MaintenanceExecution.TYPE.SELF_HEAL, selfHealSchedule);
        }
        if (verificationSchedule != null) {
            schedules.put(MaintenanceExecution.TYPE.BACKUP_VERIFICATION, verificationSchedule);
        }

        // The consolidation schedule is filed under SPACE_RECLAIM, so its events get the space
        // reclaim type and title.
        if (consolidationSchedule != null) {
            schedules.put(MaintenanceExecution.TYPE.SPACE_RECLAIM, consolidationSchedule);
        }
        return schedules;
    }

}
