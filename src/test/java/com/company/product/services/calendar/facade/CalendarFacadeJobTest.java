package com.company.product.services.calendar.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProduct;

/**
 * The calendar through the router: without a licence for calendars, reading its events is refused.
 */
class CalendarFacadeJobTest {

    @Test
    void calendarEventsAreRefusedWithoutALicence() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "CalendarManagement", "getCalendarEvents", "[\"2026-12-14T00:00:00Z\",\"2026-12-20T00:00:00Z\",0,100]");
        assertTrue(answer.contains("This action is not allowed by the current license"), answer);
        answer = call(session, "CalendarManagement", "getTargetItemCalendarEvents",
            "[null,null,\"new job\",\"2026-12-14T00:00:00Z\",\"2026-12-20T00:00:00Z\",0,100]");
        assertTrue(answer.contains("This action is not allowed by the current license"), answer);
    }
}
