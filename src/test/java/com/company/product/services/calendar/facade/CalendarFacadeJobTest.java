package com.company.product.services.calendar.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.schedule.dto.ScheduleDto;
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
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.JobDtoConversionService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.schedule.model.Schedule;

/**
 * The calendar through the router: without a licence for calendars, reading its events is refused; behind that check, the calendar's
 * job integration, asked as the facade asks it for the administrator's week view and for a job's own view, shows a finished run of a
 * job in both, and the runs of its saved schedule in the week view, of its schedule as edited in its own view.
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
    void aFinishedRunAndTheScheduledRunsAreShownInTheWeekAndJobViews() throws Exception {
        try (NasShareJob made = NasShareJob.made("Calendar NAS")) {
            DateTime from = new DateTime().minusDays(1), to = from.plusDays(7);
            made.backUp();
            CalendarServiceIntegration calendar = RunningProduct.context().getBean(JobCalendarServiceIntegration.class);
            GenericResolver gr = RunningProduct.context().getBean(GenericResolver.class);
            String jobVid = InventoryTypeService.toVid(made.job);
            // the job is saved with a schedule, daily 12 hours from now, that runs six times until the window's end; the job view passes
            // it as edited, an hour later
            DateTime daily = new DateTime(DateTimeZone.UTC).plusHours(12).withSecondOfMinute(0).withMillisOfSecond(0);
            ScheduleDto schedule = new ScheduleDto().setEnabled(true).setType(ApiConstants.ScheduleType.DAILY).setTimezone("UTC").setPosition(1)
                .setStartTime(Time.valueOf(daily.toString("HH:mm:ss")));
            BackupJobRun.runAs(() -> RunningProduct.context().getBean(JobService.class).saveJob(new SaveJobRequest().setDto(RunningProduct.context()
                .getBean(JobDtoConversionService.class).create(gr.get(Job.class, made.job.getId())).setSchedules(new ScheduleDto[] {schedule}))));
            Schedule edited = DtoHelperService.create(schedule).setStartTime(Time.valueOf(daily.plusHours(1).toString("HH:mm:ss")));
            List<String> shown = new ArrayList<>(), expected = new ArrayList<>();
            BackupJobRun.runAs(() -> gr.read(() -> {
                User admin = gr.getSingleByAttribute(User.class, null, "login", "admin");
                AuthenticationInfoService.setCurrentAuth(ManageSecurityTokenOperation.collectSecurityTokensFrom(admin, "0", null,
                    RunningProduct.context().getBean(AuthenticationInfoService.class).getRole(admin), UserAuthenticationToken.TWO_FA_LOGIN_STATUS.NOT_REQUIRED));
                JobExecution execution = gr.getSingleByAttribute(JobExecution.class, null, "job", made.job);
                String run = "SUCCEEDED " + execution.getStarted().getMillis() + "-" + execution.getFinished().getMillis();
                for (int hours : new int[] {0, 1}) {
                    expected.add(run);
                    // each lasting an hour, as a job estimates with one run
                    for (int i = 0; i < 6; i++) {
                        expected.add("ENABLED " + daily.plusHours(hours).plusDays(i).getMillis() + "-" + daily.plusHours(hours + 1).plusDays(i).getMillis());
                    }
                }
                // as the facade serves each view: running runs, scheduled runs from now and finished runs until now, by start
                for (String view : new String[] {null, jobVid}) {
                    DateTime now = new DateTime();
                    List<CalendarEvent> events = new ArrayList<>(calendar.collectFromRunningTargetItemExecutions(1024));
                    events.addAll(calendar.calculateFromSchedules(view, view == null ? List.of() : List.of(edited), now, to, 1024));
                    events.addAll(calendar.collectFromFinishedTargetItemExecutions(from, now, 1024));
                    events.sort(Comparator.comparing(CalendarEvent::getStartDate));
                    events.stream().filter(event -> jobVid.equals(event.getTargetVid()))
                        .forEach(event -> shown.add(event.getColorId() + " " + event.getStartDate().getMillis() + "-" + event.getEndDate().getMillis()));
                }
            }));
            assertEquals(expected, shown);
        }
    }
}
