/*
 * Reacts to tenant, login, bundle-import and auto-update lifecycle events by changing auto-update
 * settings, switching all scheduled tasks off or on, and queuing notification emails through the
 * message notification service. Enabling the master tenant queues a daily task that calls
 * checkUpdate, then reloads the update schedule. The update-started event disables every schedule,
 * and the update-failed handler enables them again. Handlers report failures to the alerter
 * instead of throwing them. Two settings keys are shared: the expected target version, and the
 * last check time, which the login and bundle-import handlers clear.
 */
package com.company.product.services.autoupdate.core;

import com.company.product.services.authentication.events.UserLoginEvent;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.autoupdate.core.dto.AutoUpdateState;
import com.company.product.services.autoupdate.core.event.AutoUpdateFinishedEvent;
import com.company.product.services.autoupdate.core.event.DownloadInstallerFinishedEvent;
import com.company.product.services.autoupdate.core.event.UpdateProductFailedEvent;
import com.company.product.services.autoupdate.core.event.UpdateProductRescheduledEvent;
import com.company.product.services.autoupdate.core.event.UpdateProductScheduledEvent;
import com.company.product.services.autoupdate.core.event.UpdateProductStartedEvent;
import com.company.product.services.autoupdate.core.operation.ReloadUpdateScheduleOperation;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.event.TenantInitializationCompletedEvent;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.notification.message.core.MessageNotificationService;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.events.BundleImportFinishedEvent;
import com.company.product.services.util.schedule.ScheduleService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import jakarta.annotation.PostConstruct;

import java.sql.Time;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class AutoUpdateEventHandlingService implements TenantLifecycleAware {
    @Autowired
    @Qualifier("AlerterAutoUpdate")
    protected Alerter alerter;

    @Autowired
    private AutoUpdateService autoUpdateService;

    @Autowired
    private ReloadUpdateScheduleOperation reloadUpdateScheduleOperation;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private MessageNotificationService messageNotificationService;

    @Autowired
    protected ScheduleService scheduleService;

    @PostConstruct
    private void init() {
        // Runs once after injection, so the alerter is already set when this bean passes itself to
        // addListenersForInstance.
        this.alerter.addListenersForInstance(this);
    }

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        // Only the master tenant does anything here. The periodic check task is queued before the
        // schedule reload runs.
        if (request.isMasterTenant()) {
            checkProductUpdateAvailablePeriodically();

            reloadUpdateScheduleOperation.run();
        }
    }

    @EventListener
    public void onTenantInitializationCompleted(TenantInitializationCompletedEvent event) {
        try {
            // Any AutoUpdateServiceException from the start-up state handling goes to the alerter
            // and does not reach the event publisher.
            this.autoUpdateService.handleAutoUpdateStateOnStart();
        } catch (AutoUpdateServiceException e) {
            this.alerter.error(e);
        }
    }

    @EventListener
    private void onDownloadInstallerFinished(DownloadInstallerFinishedEvent event) {
        try {
            // Stores the version carried by the download event under the expected target version
            // key.
            settingsService.setValue("system.auto.update.expect.to.version", event.getProductVersion());
        } catch (SettingServiceException e) {
            this.alerter.error(e);
        }
    }

    /**
     * Schedules are enabled again first, before any step that can throw, so they come back even
     * when the email or cleanup steps fail.
     */
    @EventListener
    private void onUpdateProductFailed(UpdateProductFailedEvent event) {
        // enable schedule tasks
        this.scheduleService.enableAll();

        // notify user by email about failure
        try {
            ProductVersion productVersion = VersionService.getProductVersion();
            String emailList = autoUpdateService.getUserNotificationEmails();
            // Mail is sent only when at least one recipient is known and the notification service
            // is configured. The broad catch keeps a failure in version lookup or message building
            // from skipping the two steps below.
            if (StringUtils.isNotEmpty(emailList) && messageNotificationService.isConfigured()) {
                messageNotificationService.queueNotification(
                        Lang.get("autoupdate.update.full.product.failed.email.subject"),
                        Lang.get("autoupdate.update.full.product.failed.email.message",
                                productVersion.getProductName(),
                                event.getFailureReason()),
                        emailList,
                        null,
                        false
                );
            }
        } catch (Exception e) {
            this.alerter.error(e);
        }

        // notify about skipped operations
        try {
            // Each follow-up step has its own try block, so a failure in one still lets the next
            // one run.
            this.autoUpdateService.notifySkippedOperations();
        } catch (AutoUpdateServiceException e) {
            this.alerter.error(e);
        }

        // clear update initiator email
        try {
            // Runs last, after both notification steps.
            this.autoUpdateService.clearUpdateInitiatorEmail();
        } catch (AutoUpdateServiceException e) {
            this.alerter.error(e);
        }
    }

    /**
     * All schedules stay disabled while the update runs. Among these handlers, only
     * onUpdateProductFailed calls enableAll.
     */
    @EventListener
    private void onUpdateProductStarted(UpdateProductStartedEvent event) {
        // disable schedule tasks
        this.scheduleService.disableAll();
    }

    /**
     * Uses the same recipient lookup and configuration check as the failure handler, then runs the
     * same two follow-up steps.
     */
    @EventListener
    private void onAutoUpdateFinished(AutoUpdateFinishedEvent event) {

        // notify user by email about the finished update
        try {
            String emailList = autoUpdateService.getUserNotificationEmails();
            // Mail is queued only when there is at least one recipient and the notification
            // service is configured. The message arguments are always passed as
            // (updated, total, failed), whatever key is chosen. For example, total 3, updated 2
            // and failed 1 selects the "with.errors" plural key.
            if (StringUtils.isNotEmpty(emailList) && messageNotificationService.isConfigured()) {
                int total = event.getTransporterTotal();
                int updated = event.getTransporterUpdatedCount();
                int failed = event.getTransporterFailedCount();

                String messageKey;
                // A total of zero selects the without.remote.transporter key whatever the failed
                // count is. For example, total 1 and failed 0 selects the singular plain finished
                // key.
                if (total == 0) {
                    messageKey = "autoupdate.update.full.product.finished.email.message.without.remote.transporter";
                } else if (failed > 0) {
                    messageKey = total == 1 ?
                            "autoupdate.update.full.product.finished.with.errors.email.message" :
                            "autoupdate.update.full.product.finished.with.errors.email.message.plural";
                } else {
                    messageKey = total == 1 ?
                            "autoupdate.update.full.product.finished.email.message" :
                            "autoupdate.update.full.product.finished.email.message.plural";
                }

                String message = Lang.get(messageKey, updated, total, failed);

                messageNotificationService.queueNotification(
                        Lang.get("autoupdate.update.full.product.finished.email.subject"),
                        message,
                        emailList,
                        null,
                        false
                );

            }
        } catch (Exception e) {
            this.alerter.error(e);
        }

        // notify about skipped operations
        try {
            this.autoUpdateService.notifySkippedOperations();
        } catch (AutoUpdateServiceException e) {
            this.alerter.error(e);
        }

        // clear update initiator email
        try {
            this.autoUpdateService.clearUpdateInitiatorEmail();
        } catch (AutoUpdateServiceException e) {
            this.alerter.error(e);
        }
    }


    /**
     * Users are notified only if the opt-in setting is true, and it defaults to false. Recipients
     * come from getAllUserNotificationEmails, not from the narrower list the finished and failed
     * handlers use.
     */
    @EventListener
    private void onUpdateProductScheduledEvent(UpdateProductScheduledEvent event) {
        // alert by email to users about upcoming update
        try {
            boolean notifyUsers = settingsService.getBooleanValue("system.auto.update.scheduled.notify.users", false);
            if (!notifyUsers) {
                return;
            }

            String emailList = autoUpdateService.getAllUserNotificationEmails();

            DateTime start = event.getStart();
            // The start time is formatted once and used in both the subject and the body.
            String value = RenderingUtils.prettyDate(start, LocaleUtils.getTimestampFormat9());

            if (StringUtils.isNotEmpty(emailList)) {
                messageNotificationService.queueNotification(
                        Lang.get("autoupdate.update.product.scheduled.notify.users.email.subject", value),
                        Lang.get("autoupdate.update.product.scheduled.notify.users.email.message", value),
                        emailList,
                        null,
                        false
                );

            }
        } catch (Exception e) {
            this.alerter.error(e);
        }
    }

    /**
     * Sends the same subject and body keys as the scheduled handler, so users get the same wording
     * for a reschedule.
     */
    @EventListener
    private void onUpdateProductRescheduledEvent(UpdateProductRescheduledEvent event) {
        // alert by email to users about upcoming update
        try {
            boolean notifyUsers = settingsService.getBooleanValue("system.auto.update.scheduled.notify.users", false);
            if (!notifyUsers) {
                return;
            }

            String emailList = autoUpdateService.getAllUserNotificationEmails();

            DateTime start = event.getStart();
            String value = RenderingUtils.prettyDate(start, LocaleUtils.getTimestampFormat9());

            if (StringUtils.isNotEmpty(emailList)) {
                messageNotificationService.queueNotification(
                        Lang.get("autoupdate.update.product.scheduled.notify.users.email.subject", value),
                        Lang.get("autoupdate.update.product.scheduled.notify.users.email.message", value),
                        emailList,
                        null,
                        false
                );

            }
        } catch (Exception e) {
            this.alerter.error(e);
        }
    }


    @EventListener
    private void onUserLoggedIn(UserLoginEvent event) {
        try {
            // Only SettingServiceException is caught here, so other exceptions from this block are
            // not passed to the alerter.
            AutoUpdateState.STATE state = this.autoUpdateService.getStateCopy().getState();

            // The last check time is cleared only when the state is ABSENT. Every other state
            // leaves the setting as it is.
            if (AutoUpdateState.STATE.ABSENT.equals(state)) {
                settingsService.setValue("system.product.update.last.check", null);
            }
        } catch (SettingServiceException e) {
            this.alerter.error(e);
        }
    }

    @EventListener
    private void onBundleImportFinish(BundleImportFinishedEvent event) {
        try {
            // reset last update check time
            settingsService.setValue("system.product.update.last.check", null);

            // dismiss autoupdate state
            autoUpdateService.dismissState();
        } catch (Exception e) {
            this.alerter.error(e);
        }
    }

    /**
     * Creates periodic per 24 hours check product update available scheduled task
     */
    private void checkProductUpdateAvailablePeriodically() {
        // The localized name is both the schedule name and the key given to queueUnique.
        String nameCheckAvailable = Lang.get("autoupdate.check.product.update.available.every.24h.task");
        // 127: bit mask of all seven week days
        Schedule scheduleCheckAvailable = Schedule
                .createDaily(nameCheckAvailable, new Time(DateTime.now().getMillis()), null, TimeZone.getDefault().getID(), Integer.valueOf(127), null)
                .runNow()
                .beSilent();
        // Runs as the master system account. The closure catches every Throwable from checkUpdate
        // and sends it to the alerter, so it never reaches the executor.
        this.taskExecutorService.queueUnique(nameCheckAvailable,
                BasicAccountInfo.createMasterSystem(),
                scheduleCheckAvailable,
                (TaskClosure) factory -> {
                    try {
                        this.autoUpdateService.checkUpdate();
                    } catch (Throwable t) {
                        this.alerter.error(t);
                    }
                }
        );
    }
}
