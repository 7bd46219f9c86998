package com.company.product.services.calendar.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.BackupJobRun;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.operations.ManageSecurityTokenOperation;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.hypervisors.nas.NasShareJob;
import com.company.product.services.calendar.core.integration.CalendarServiceIntegration;
import com.company.product.services.calendar.core.integration.JobCalendarServiceIntegration;
import com.company.product.services.calendar.core.integration.dto.CalendarEvent;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * The calendar through the router: without a licence for calendars, reading its events is refused; behind that check, the calendar's
 * job integration, asked as the administrator's week view and a job's own view ask it, shows a finished run of a job in the window.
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

    @Test
    void aFinishedRunIsShownInTheWeekAndJobViews() throws Exception {
        try (NasShareJob made = NasShareJob.made("Calendar NAS")) {
            DateTime from = new DateTime().minusDays(1);
            made.backUp();
            CalendarServiceIntegration calendar = RunningProduct.context().getBean(JobCalendarServiceIntegration.class);
            GenericResolver gr = RunningProduct.context().getBean(GenericResolver.class);
            String jobVid = InventoryTypeService.toVid(made.job);
            List<Object> shown = new ArrayList<>();
            BackupJobRun.runAs(() -> gr.read(() -> {
                User admin = gr.getSingleByAttribute(User.class, null, "login", "admin");
                AuthenticationInfoService.setCurrentAuth(ManageSecurityTokenOperation.collectSecurityTokensFrom(admin, "0", null,
                    RunningProduct.context().getBean(AuthenticationInfoService.class).getRole(admin), UserAuthenticationToken.TWO_FA_LOGIN_STATUS.NOT_REQUIRED));
                for (String view : new String[] {null, jobVid}) {
                    shown.add(calendar.calculateFromSchedules(view, List.of(), new DateTime(), from.plusDays(7), 100) != null);
                    for (CalendarEvent event : calendar.collectFromFinishedTargetItemExecutions(from, new DateTime(), 100)) {
                        if (jobVid.equals(event.getTargetVid())) {
                            shown.add(event.getColorId());
                        }
                    }
                }
            }));
            assertEquals(List.of(true, CalendarEvent.COLOR_ID.SUCCEEDED, true, CalendarEvent.COLOR_ID.SUCCEEDED), shown);
        }
    }
}
