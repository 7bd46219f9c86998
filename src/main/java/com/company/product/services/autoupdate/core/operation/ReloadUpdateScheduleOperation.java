/*
 * Schedules the one-time automatic product update from the saved start date and timezone, together
 * with a reminder email for the last weekday before it and a pre-action task that suspends other
 * scheduled activity just before the update. run() computes the dates and builds the schedules,
 * then hands them to scheduleUpdateProduct and scheduleSendEmailNotification. Those helpers queue
 * closures on taskExecutorService under fixed identifiers, or remove them when the schedule is
 * off. removeSchedules and isExistingSchedule work on the same identifiers. The update closure
 * calls UpdateProductOperation.run with the SCHEDULE initiator.
 */
package com.company.product.services.autoupdate.core.operation;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.autoupdate.core.AutoUpdateService;
import com.company.product.services.autoupdate.core.AutoUpdateServiceException;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.util.schedule.ScheduleService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.sql.Time;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReloadUpdateScheduleOperation extends AbstractOperation
{
    @Autowired
    private UpdateProductOperation updateProductOperation;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private EmailService emailService;

    @Autowired
    private AutoUpdateService autoUpdateService;

    @Autowired
    protected ScheduleService scheduleService;

    /**
     * These three constants are the task identifiers used to queue, look up and remove each task
     * in taskExecutorService, so changing a value leaves any task already queued under the old
     * value out of reach of removeSchedules.
     */
    private static final String SCHEDULED_TASK_UPDATE_PRODUCT = "995C21CC06FE4F82A76C9758DD61284B";
    private static final String SCHEDULED_TASK_SEND_EMAIL_NOTIFICATION = "988BFF2AD23146188D24696EDD01AA4D";
    private static final String SCHEDULED_PRE_ACTION_UPDATE_PRODUCT = "EE881BF524894D52977DC298EB896488";
    // Delay in seconds
    private static final int PRE_ACTION_UPDATE_PRODUCT_START_DELAY = 50;

    /**
     * Returns the effective update date in the configured timezone, or null when no start date or
     * timezone has been saved yet; scheduling failures are reported through the alerter rather
     * than thrown.
     */
    public DateTime run()
    {
        DateTime effectiveDate = null;
        try
        {
            DateTime startDate = autoUpdateService.getAutoUpdateScheduleStartDate();
            String timezoneStr = autoUpdateService.getAutoUpdateScheduleTimezone();
            // Returning here leaves any previously queued tasks in place, because nothing is
            // removed on this path.
            if (startDate == null || timezoneStr == null)
                // Value has not been set yet.
                return effectiveDate;

            DateTimeZone timezone = DatetimeUtils.toDateTimeZone(timezoneStr);
            // The same instant shown in the configured zone; it is compared with "now" in that
            // zone and is also the date printed in the reminder email.
            effectiveDate = DatetimeUtils.changeTimezone(startDate, timezone);
            DateTime now = new DateTime().withZone(timezone);

            // The time of day for both the update and reminder schedules comes from the stored
            // start date's instant, not from the zone-shifted effectiveDate.
            Time startTime = new Time(startDate.getMillis());

            // When the effective date is already past, the "on" value passed is 0, and
            // scheduleUpdateProduct then removes the update and pre-action tasks instead of
            // queueing them.
            Schedule schedule = Schedule.createDaily(SCHEDULED_TASK_UPDATE_PRODUCT,
                    Lang.get("autoupdate.update.product.schedule.triggered.name"), startTime, null, timezoneStr, effectiveDate.isBefore(now) ? 0 : 127,
                    null, effectiveDate).runOnce();
            scheduleUpdateProduct(schedule, SCHEDULED_TASK_UPDATE_PRODUCT);

            // Schedule the send email task
            String emailList = autoUpdateService.getUserNotificationEmails();
            // Joda numbers Monday as 1 and Sunday as 7, so the loop skips weekends: an update on
            // Monday gives Sunday, then Saturday, then a Friday reminder; an update on Wednesday
            // gives a Tuesday reminder.
            DateTime sendEmailDate = effectiveDate.minusDays(1);
            while (sendEmailDate.getDayOfWeek() > 5)
                sendEmailDate = sendEmailDate.minusDays(1);

            schedule = Schedule.createDaily(SCHEDULED_TASK_SEND_EMAIL_NOTIFICATION,
                    Lang.get("autoupdate.send.email.notification.schedule.triggered.name"), startTime, null, timezoneStr,
                    sendEmailDate.isBefore(now) ? 0 : 127, null, sendEmailDate).runOnce();

            // A null or empty recipient list cancels any reminder queued earlier instead of
            // leaving a stale one.
            if (StringUtils.isNotEmpty(emailList))
                scheduleSendEmailNotification(schedule, SCHEDULED_TASK_SEND_EMAIL_NOTIFICATION,
                        RenderingUtils.prettyDate(effectiveDate, LocaleUtils.getTimestampFormat9()), emailList);
            else
                taskExecutorService.removeTask(SCHEDULED_TASK_SEND_EMAIL_NOTIFICATION);

        }
        catch (Throwable th)
        {
            // Catching Throwable means effectiveDate may already be non-null here, so a caller can
            // get a date back even when queueing failed partway.
            alerter.error(th);
        }

        return effectiveDate;
    }

    /**
     * Removes the update, pre-action and reminder tasks together so that no orphaned pre-action
     * can disable schedules without a following update.
     */
    public void removeSchedules()
    {
        taskExecutorService.removeTask(SCHEDULED_TASK_UPDATE_PRODUCT);
        taskExecutorService.removeTask(SCHEDULED_PRE_ACTION_UPDATE_PRODUCT);
        taskExecutorService.removeTask(SCHEDULED_TASK_SEND_EMAIL_NOTIFICATION);
    }

    /**
     * Only the main update task is checked; a reminder or pre-action task alone does not count as
     * an existing schedule.
     */
    public boolean isExistingSchedule()
    {
        return taskExecutorService.getTaskSchedule(SCHEDULED_TASK_UPDATE_PRODUCT) != null;
    }

    /**
     * Queues both the pre-action and the update task when the schedule is on; otherwise removes
     * both, using the same identifiers as removeSchedules.
     */
    private void scheduleUpdateProduct(Schedule schedule, String uuid)
    {
        if (schedule.getOn() > 0)
        {
            Schedule existingSchedule = taskExecutorService.getTaskSchedule(uuid);

            // An identical schedule is already queued, so both tasks are kept as they are and the
            // pre-action is not re-created either.
            if (schedule.equals(existingSchedule))
            {
                alerter.l7info("autoupdate.update.product.same.schedule");
                return;
            }

            // Schedule to stop all scheduled activity
            // 1 min before the actual update
            Schedule scheduleSuspendProcessing = Schedule.clone(schedule);
            scheduleSuspendProcessing.setUuid(SCHEDULED_PRE_ACTION_UPDATE_PRODUCT);
            scheduleSuspendProcessing.setName(Lang.get("autoupdate.update.product.pre.action.schedule.triggered.name"));

            Time timeSchedule = scheduleSuspendProcessing.getStartTime();
            // java.util.Date setters are lenient, so setting minutes to -1 at 00:00:00 rolls the
            // time back to 23:59 of the previous day; the effective date is moved back one minute
            // so that it matches.
            if (timeSchedule.getHours() == 0 && timeSchedule.getMinutes() == 0 && timeSchedule.getSeconds() == 0)
            {
                // for 00:00:00, we want the prevention to start one minute earlier
                scheduleSuspendProcessing.setEffectiveDateRaw(scheduleSuspendProcessing.getEffectiveDate().minusMinutes(1));
            }
            timeSchedule.setMinutes(timeSchedule.getMinutes() - 1);

            // The pre-action waits 50 seconds (50 * 1000 ms) for running scheduled work to finish,
            // then disables every schedule except the update schedule, so the update still fires.
            taskExecutorService.queueUnique(scheduleSuspendProcessing.getUuid(), BasicAccountInfo.createMasterSystem(), scheduleSuspendProcessing,
                    (TaskClosure) factory -> {
                        try
                        {
                            // Give enough time to other running scheduled activities
                            // to finish before any new activity gets picked
                            Thread.sleep(PRE_ACTION_UPDATE_PRODUCT_START_DELAY * 1000L);
                        }
                        catch (InterruptedException e)
                        {
                            // ignore and continue
                        }
                        // The update schedule's own UUID is re-enabled right after disableAll;
                        // without that step the update task would also be suspended.
                        scheduleService.disableAll();
                        scheduleService.enable(CollectionUtils.arl(schedule.getUuid()));
                    });

            // The update task runs as the master system account; errors are logged and not
            // rethrown, so the executor never sees them.
            taskExecutorService.queueUnique(uuid, BasicAccountInfo.createMasterSystem(), schedule, (TaskClosure) factory -> {
                try
                {
                    try
                    {
                        // An InterruptedException from the update run is logged as the product
                        // restarting rather than as an error.
                        updateProductOperation.run(AbstractRequest.INITIATOR.SCHEDULE);
                    }
                    catch (InterruptedException ie)
                    {
                        alerter.l7info("autoupdate.restarting.product");
                    }
                }
                catch (AutoUpdateServiceException e)
                {
                    alerter.error(e);
                }
            });
        }
        else
        {
            taskExecutorService.removeTask(uuid);
            taskExecutorService.removeTask(SCHEDULED_PRE_ACTION_UPDATE_PRODUCT);
        }
    }

    /**
     * The recipient list and formatted date are captured when the task is queued, so changing them
     * takes effect only after run() queues the task again.
     */
    private void scheduleSendEmailNotification(Schedule schedule, String uuid, String dateTimeStr, final String emailList)
    {
        if (schedule.getOn() > 0)
        {
            Schedule existingSchedule = taskExecutorService.getTaskSchedule(uuid);

            if (schedule.equals(existingSchedule))
            {
                alerter.l7info("autoupdate.send.email.notification.same.schedule");
                return;
            }

            taskExecutorService.queueUnique(uuid, BasicAccountInfo.createMasterSystem(), schedule, (TaskClosure) factory -> {
                try
                {
                    // The product name is read when the reminder fires, not when it is queued.
                    ProductVersion productVersion = VersionService.getProductVersion();

                    SendEmailRequest sendEmailRequest = new SendEmailRequest().setTo(emailList)
                            .setSubject(Lang.get("autoupdate.schedule.update.reminder.email.subject"))
                            .setMessage(Lang.get("autoupdate.schedule.update.reminder.email.message", dateTimeStr, productVersion.getProductName()))
                            .useHtml();
                    emailService.sendEmail(sendEmailRequest);
                }
                catch (Exception e)
                {
                    alerter.error(e);
                }
            });
        }
        else
            taskExecutorService.removeTask(uuid);
    }
}
