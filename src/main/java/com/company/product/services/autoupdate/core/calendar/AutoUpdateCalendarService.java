/*
 * Builds the calendar entries for the scheduled auto-update, returning at most one event. The
 * caller needs the update-show permission, and a stored schedule start and timezone must exist.
 * The event starts at the schedule start, moved into that timezone, and is kept only if it falls
 * within the requested range. Its end is the start plus an estimate averaged from recent succeeded
 * executions, or one hour when too few exist.
 */
package com.company.product.services.autoupdate.core.calendar;

import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.autoupdate.core.AutoUpdateService;
import com.company.product.services.autoupdate.core.AutoUpdateServiceException;
import com.company.product.services.autoupdate.execution.AutoUpdateExecutionService;
import com.company.product.services.autoupdate.execution.exception.AutoUpdateExecutionServiceException;
import com.company.product.services.autoupdate.execution.model.AutoUpdateExecution;
import com.company.product.services.calendar.core.integration.dto.CalendarEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class AutoUpdateCalendarService {
    @Autowired
    private AutoUpdateService autoUpdateService;

    @Autowired
    private AutoUpdateExecutionService autoUpdateExecutionService;

    private static final int ONE_SECOND_MILLIS = 1000;
    private static final int ONE_MINUTE_MILLIS = 60 * ONE_SECOND_MILLIS;
    private static final int ONE_HOUR_MILLIS = 60 * ONE_MINUTE_MILLIS;
    /**
     * Used when fewer than two succeeded executions are returned, so the event then spans one
     * hour.
     */
    private static final int DEFAULT_ESTIMATED_MILLIS = ONE_HOUR_MILLIS;
    /**
     * One more than this is requested, because the last fetched execution is not counted in the
     * average.
     */
    private static final int MAX_SAMPLE_COUNT = 10;

    public List<CalendarEvent> calculateFromSchedules(
            DateTime fromDate,
            DateTime toDate
    ) throws AutoUpdateCalendarServiceException {
        try {
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            // A missing or differently typed authentication raises an exception here, which the
            // catch below wraps.
            UserAuthenticationToken auth = (UserAuthenticationToken) authentication;
            boolean hasPermission = auth.hasPermission("PERMISSION_PRODUCT_UPDATE_SHOW");
            if (!hasPermission) {
                // Callers without permission get an empty list rather than an error.
                return new ArrayList<>();
            }

            List<CalendarEvent> eventDtos = new ArrayList<>();
            CalendarEvent dto = getUpdateCalendarEvent(fromDate, toDate);
            if (dto != null) {
                eventDtos.add(dto);
            }
            return eventDtos;
        } catch (Throwable t) {
            throw new AutoUpdateCalendarServiceException(t);
        }
    }

    private CalendarEvent getUpdateCalendarEvent(
            DateTime fromDate,
            DateTime toDate
    ) throws AutoUpdateServiceException {
        try {
            DateTime datetime = autoUpdateService.getAutoUpdateScheduleStartDate();
            String timezoneStr = autoUpdateService.getAutoUpdateScheduleTimezone();

            if (datetime == null || timezoneStr == null) {
                return null;
            }

            long estimatedMillis = getEstimatedMillis();
            DateTimeZone timezone = DatetimeUtils.toDateTimeZone(timezoneStr);
            DateTime startDate = DatetimeUtils.changeTimezone(datetime, timezone);
            DateTime endDate = startDate.plus(estimatedMillis);

            // Both bounds are inclusive, and only the start is checked, so an event may end after
            // toDate.
            if (startDate.isBefore(fromDate) || startDate.isAfter(toDate)) {
                return null;
            }

            return new CalendarEvent()
                    .setTitle(Lang.get("autoupdate.update.product.calendar.event.name"))
                    .setColorId(CalendarEvent.COLOR_ID.RUNNING)
                    .setType(CalendarEvent.TYPE.AUTO_UPDATE)
                    .setStartDate(startDate)
                    .setEndDate(endDate)
                    .setHasActualEndDate(false);

        } catch (Throwable e) {
            throw new AutoUpdateServiceException(e);
        }
    }

    // Average duration of recent succeeded executions, excluding the last fetched one
    public long getEstimatedMillis() throws AutoUpdateExecutionServiceException {
        long estimatedMillis = DEFAULT_ESTIMATED_MILLIS;

        // The method asks for up to eleven executions, and the service may return fewer.
        List<AutoUpdateExecution> executions = autoUpdateExecutionService.getSucceededExecutions(MAX_SAMPLE_COUNT + 1);
        if (executions.size() > 1) {
            long totalTime = 0L;
            for (int i = 0; i < executions.size() - 1; ++i) {
                AutoUpdateExecution execution = executions.get(i);
                // Executions missing either timestamp add nothing to the total but still count in
                // the divisor.
                if (execution.getFinished() != null && execution.getStarted() != null) {
                    totalTime += execution.getFinished().getMillis() - execution.getStarted().getMillis();
                }
            }
            // Example: with three executions fetched, first two lasting 30 and 50 minutes, the
            // estimate is (30+50)/2 = 40 minutes; integer division drops any remainder.
            estimatedMillis = totalTime / (executions.size() - 1);
        }
        return estimatedMillis;
    }
}
