/*
 * Serves calendar events to remote clients through two entry points. Both hand their work to one
 * routine that validates the window, moves it into the client's fixed UTC offset and then asks
 * each calendar integration for three kinds of events: executions running now, executions planned
 * from schedules and executions already finished. The remaining room under maxEventCount is passed
 * to each call. The events are then numbered, moved into the client zone, given a title where one
 * is missing, and sorted by start date. Any failure after validation is wrapped in a
 * CalendarManagementException.
 */
package com.company.product.services.calendar.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.calendar.CalendarManagement;
import com.company.product.api.services.calendar.CalendarManagementException;
import com.company.product.api.services.calendar.dto.CalendarEventDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.calendar.core.integration.CalendarServiceIntegration;
import com.company.product.services.calendar.core.integration.dto.CalendarEvent;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(CalendarManagement.class)
public class CalendarFacade implements CalendarManagement {

    /**
     * Locates the registered CalendarServiceIntegration instances; inside the loop of
     * doGetCalendarEvents the name integration refers to the loop variable instead, which shadows
     * this field.
     */
    @Autowired
    private IntegrationLocatorService integration;

    @RemotingApiMethod(disableBuffering = true)
    @Secured("PERMISSION_VIEW_CALENDAR")
    @Licensed(property = LicensingConstants.PROPERTY.DASH_CAN_USE_CALENDARS, value = true)
    public ListResponse<CalendarEventDto> getCalendarEvents(DateTime fromDate, DateTime toDate, int clientTimeOffsetToUtc,
            Integer maxEventCount) throws CalendarManagementException {
        // Passes null for the target item, so no extra schedules are added and only the
        // integrations' own data is returned.
        return doGetCalendarEvents(null, null, null, fromDate, toDate, clientTimeOffsetToUtc, maxEventCount);
    }

    @RemotingApiMethod(disableBuffering = true)
    @Licensed(property = LicensingConstants.PROPERTY.JOB_USE_CALENDAR_VIEW, value = true)
    public ListResponse<CalendarEventDto> getTargetItemCalendarEvents(String currentTargetItemVid,
            ScheduleDto[] currentTargetItemSchedules, String currentTargetItemName, DateTime fromDate, DateTime toDate,
            int clientTimeOffsetToUtc, Integer maxEventCount) throws CalendarManagementException {
        return doGetCalendarEvents(currentTargetItemVid, currentTargetItemSchedules, currentTargetItemName, fromDate,
            toDate, clientTimeOffsetToUtc, maxEventCount);
    }

    private ListResponse<CalendarEventDto> doGetCalendarEvents(@N String currentTargetItemVid,
            @N ScheduleDto[] currentTargetItemSchedules, @N String currentTargetItemName, DateTime fromDate,
            DateTime toDate, int clientTimeOffsetToUtc, @N Integer maxEventCount) throws CalendarManagementException {

        ValidationUtils.assertNotNull(fromDate, "common.error.empty.value", "fromDate");
        ValidationUtils.assertNotNull(toDate, "common.error.empty.value", "toDate");

        // The offset is in milliseconds; Joda rejects offsets of a day or more with an
        // IllegalArgumentException. This and the checks above run outside the try block, so their
        // exceptions are not wrapped.
        DateTimeZone clientZone = DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);
        fromDate = DatetimeUtils.changeTimezone(fromDate, clientZone);
        toDate = DatetimeUtils.changeTimezone(toDate, clientZone);

        // Inclusive day count of the window: a difference of 0 days gives 1, and a difference of
        // 63 gives 64, the largest accepted value.
        long dayCount = DatetimeUtils.getDateDifferenceDays(fromDate.getMillis(), toDate.getMillis()) + 1;
        ValidationUtils.assertInRange(dayCount, 1L, 64L, "common.error.valid.number.range", "dayCount");

        // A missing limit becomes 1024, the upper bound of the allowed range.
        if (maxEventCount == null) {
            maxEventCount = 1024;
        }
        ValidationUtils.assertInRange(maxEventCount, 1, 1024, "common.error.valid.number.range", "maxEventCount");

        try {
            List<CalendarEventDto> result = new ArrayList<>();
            DateTime now = DatetimeUtils.getCurrentDatetimeInTz(clientZone);

            Collection<CalendarServiceIntegration> calendarServiceIntegrations =
                integration.getIntegrations(CalendarServiceIntegration.class).getIntegrations();
            for (CalendarServiceIntegration integration : calendarServiceIntegrations) {
                // Once the limit is reached, the remaining integrations are not asked at all.
                if (result.size() >= maxEventCount) {
                    break;
                }

                // collect running target item execution list
                if (fromDate.getMillis() < now.getMillis() && toDate.getMillis() > now.getMillis()) {
                    result.addAll(toDto(integration.collectFromRunningTargetItemExecutions(maxEventCount - result.size())));
                }

                // calculate scheduled target item executions
                if (result.size() < maxEventCount && toDate.getMillis() > now.getMillis()) {
                    List<Schedule> schedules = new ArrayList<>();
                    // Only enabled schedule DTOs of the current target item are converted, and
                    // each one has its reference time cleared before it is calculated.
                    if (currentTargetItemSchedules != null) {
                        for (ScheduleDto dto : currentTargetItemSchedules) {
                            if (dto.getEnabled()) {
                                Schedule schedule = DtoHelperService.create(dto);
                                schedule.setReferenceTime(null);
                                schedules.add(schedule);
                            }
                        }
                    }
                    result.addAll(toDto(integration.calculateFromSchedules(currentTargetItemVid, schedules,
                                                                           now.getMillis() > fromDate.getMillis() ? now : fromDate, toDate,
                                                                           maxEventCount - result.size())));
                }

                // collect completed target item execution list
                if (result.size() < maxEventCount && fromDate.getMillis() < now.getMillis()) {
                    result.addAll(toDto(integration.collectFromFinishedTargetItemExecutions(fromDate,
                                                                                            now.getMillis() < toDate.getMillis() ? now : toDate,
                                                                                            maxEventCount - result.size())));
                }

                // additional adjusting of collected events
                for (int i = 0; i < result.size(); i++) {
                    CalendarEventDto dto = result.get(i);
                    dto.setId(i + 1);
                    dto.setStartDate(dto.getStartDate().withZone(clientZone));
                    dto.setEndDate(dto.getEndDate().withZone(clientZone));

                    // An event with no title gets the current item's name when it has no target or
                    // belongs to the current target item; for the general calendar that name is
                    // null.
                    boolean isCurrentTargetItemEvent = currentTargetItemVid != null
                        && dto.getTargetVid() != null
                        && currentTargetItemVid.equals(dto.getTargetVid());
                    if (dto.getTitle() == null && (dto.getTargetVid() == null || isCurrentTargetItemEvent)) {
                        dto.setTitle(currentTargetItemName);
                    }
                }
                // Sorts by start date, which is now in the client zone; DateTime ordering depends
                // only on the instant, so the zone does not change the order.
                result.sort(Comparator.comparing(CalendarEventDto::getStartDate));
            }
            return new ListResponse<>(result);
        } catch (Throwable t) {
            // Catches every Throwable, including Errors, and rethrows it as the checked management
            // exception with the cause kept.
            throw new CalendarManagementException(t);
        }
    }

    /**
     * A null list from an integration is treated as no events, so addAll on the result stays
     * valid.
     */
    private Collection<? extends CalendarEventDto> toDto(List<CalendarEvent> list) {
        if (list == null) {
            return Collections.emptyList();
        }
        List<CalendarEventDto> result = new ArrayList<>(list.size());
        for (CalendarEvent calendarEvent : list) {
            result.add(toDto(calendarEvent));
        }
        return result;
    }

    /**
     * Copies each field unchanged and converts the colour and type values into the DTO's own enums
     * through DtoHelperService.
     */
    private CalendarEventDto toDto(CalendarEvent calendarEvent) {
        return new CalendarEventDto()
                .setId(calendarEvent.getId())
                .setTitle(calendarEvent.getTitle())
                .setStartDate(calendarEvent.getStartDate())
                .setEndDate(calendarEvent.getEndDate())
                .setHasActualEndDate(calendarEvent.getHasActualEndDate())
                .setColorId(DtoHelperService.convertTo(CalendarEventDto.COLOR_ID.class, calendarEvent.getColorId()))
                .setTargetVid(calendarEvent.getTargetVid())
                .setTargetSubVid(calendarEvent.getTargetSubVid())
                .setType(DtoHelperService.convertTo(CalendarEventDto.TYPE.class, calendarEvent.getType()));
    }

}
