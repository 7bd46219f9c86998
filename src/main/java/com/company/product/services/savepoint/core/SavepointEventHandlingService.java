/*
 * Ties savepoint background work to the tenant lifecycle and to system events. When a normal
 * tenant is enabled, it clears the removal stop state and, as that tenant's system account, queues
 * three silent periodic tasks: expired-savepoint removal every 45 minutes, non-destroyed savepoint
 * removal every 60 and a retry of pending metadata updates every 15. When a normal tenant is
 * disabled, it stops expired removal, waiting up to 60 seconds, and then drops the tenant from the
 * metadata update operation. The event listeners registered on the alerter at startup forward
 * upgrade and time events to SavepointService.
 */
package com.company.product.services.savepoint.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.autoupdate.core.event.AutoUpdateFinishedEvent;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.i18n.core.TimezoneManagementService;
import com.company.product.services.i18n.core.model.SystemFormatsInfo;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.savepoint.core.operations.KillNonDestroyedSavepointsOperation;
import com.company.product.services.savepoint.core.operations.UpdateSavepointMetadataOperation;
import com.company.product.services.timecounter.core.event.SystemTimeChangeAcceptedEvent;
import com.company.product.services.timecounter.core.event.SystemTimeChangedEvent;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import jakarta.annotation.PostConstruct;

import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SavepointEventHandlingService implements TenantLifecycleAware {

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private SavepointService savepointService;

    @Autowired
    private KillExpiredSavepointService killExpiredSavepointService;

    @Autowired
    private KillNonDestroyedSavepointsOperation killNonDestroyedSavepointsOperation;

    @Autowired
    private UpdateSavepointMetadataOperation updateSavepointMetadataOperation;

    @Autowired
    private TimezoneManagementService timezoneManagementService;

    @Autowired
    private SystemFormatsResolver systemFormatsResolver;

    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    /**
     * These rates are minute counts for EveryType.MINUTE periodic schedules.
     */
    private static final int AUTOMATIC_EXPIRED_SAVEPOINT_REMOVAL_RATE_IN_MINUTES = 45;
    private static final int AUTOMATIC_NON_DESTROYED_SAVEPOINT_REMOVAL_RATE_IN_MINUTES = 60;
    /**
     * Bounds how long tenantDisable blocks on a running removal pass. A timeout only raises an
     * info alert, and disabling continues.
     */
    private static final int EXPIRED_SAVEPOINT_REMOVAL_STOP_TIMEOUT_SECONDS = 60;

    private static final int METADATA_UPDATE_RETRY_RATE_IN_MINUTES = 15;

    /**
     * Runs once after injection, so the alerter field is already set when the listeners are
     * registered.
     */
    @PostConstruct
    private void init() {
        //registers the @EventListener methods of this instance
        alerter.addListenersForInstance(this);
    }

    @Override
    public void tenantAfterEnable(final TenantLifecycleRequest request) {
        // Tenants that are not normal get no savepoint tasks.
        if (request.isNormalTenant()) {
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    // resetStop comes before scheduling so that the stop set by stopAndAwait in
                    // tenantDisable is cleared before removal is queued again.
                    killExpiredSavepointService.resetStop();
                    scheduleRemovalExpiredSavepoints(request.getTid());
                    scheduleRemovalNonDestroyedSavepoints(request.getTid());
                    scheduleRetryOfSavepointMetadataUpdates(request.getTid());
                    return null;
                }
            }.runAsSystemNoException(request.getTid());
        }
    }

    @Override
    public void tenantDisable(final TenantLifecycleRequest request) {
        if (request.isNormalTenant()) {
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    // Stopping comes first and is bounded by the timeout, so forgetTenant always
                    // runs even if removal did not finish or the wait was interrupted.
                    stopExpiredSavepointRemoval(request.getTid());
                    updateSavepointMetadataOperation.forgetTenant(request.getTid());
                    return null;
                }
            }.runAsSystemNoException(request.getTid());
        }
    }

    private void stopExpiredSavepointRemoval(String tid) {
        try {
            boolean stopped = killExpiredSavepointService.stopAndAwait(EXPIRED_SAVEPOINT_REMOVAL_STOP_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (!stopped) {
                alerter.l7info("services.savepoint.expired.remove.process.stop.timeout", tid,
                        EXPIRED_SAVEPOINT_REMOVAL_STOP_TIMEOUT_SECONDS);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored for code further up the stack. The interruption is
            // then alerted rather than rethrown, so tenantDisable still goes on to forget the
            // tenant.
            Thread.currentThread().interrupt();
            alerter.error(e);
        }
    }

    private void scheduleRemovalExpiredSavepoints(String tid) {
        // The schedule name takes the tenant id as an argument, which gives each tenant its own
        // name.
        final String scheduleName = Lang.get("services.savepoint.removal.expired.savepoints.schedule.name", tid);

        // The timezone is resolved each time a schedule is built, at tenant enable time.
        String defaultTimezone = resolveTimezone();

        taskExecutorService.queueUnique(scheduleName,
                BasicAccountInfo.createSystem(tid),
                Schedule.createPeriodical(scheduleName,
                        ScheduleConstants.EveryType.MINUTE,
                        AUTOMATIC_EXPIRED_SAVEPOINT_REMOVAL_RATE_IN_MINUTES)
                        .setTimezone(defaultTimezone)
                        .beSilent(),
                (TaskClosure) factory -> killExpiredSavepointService.killExpiredSavepoints());
    }

    private void scheduleRemovalNonDestroyedSavepoints(String tid) {
        // Unlike the other two schedule names, this one gets no tenant id argument, so every
        // tenant queues under the same name.
        final String scheduleName = Lang.get("services.savepoint.removal.nondestroyed.savepoints.schedule.name");
        String defaultTimezone = resolveTimezone();
        taskExecutorService.queueUnique(
                scheduleName,
                BasicAccountInfo.createSystem(tid),
                Schedule.createPeriodical(scheduleName,
                        ScheduleConstants.EveryType.MINUTE,
                        AUTOMATIC_NON_DESTROYED_SAVEPOINT_REMOVAL_RATE_IN_MINUTES)
                        .setTimezone(defaultTimezone)
                        .beSilent(),
                (TaskClosure) factory -> killNonDestroyedSavepointsOperation.run());
    }

    private void scheduleRetryOfSavepointMetadataUpdates(String tid) {
        // Per-tenant name, as with expired removal. The task retries pending metadata updates
        // every 15 minutes.
        final String scheduleName = Lang.get("services.savepoint.metadata.update.retry.schedule.name", tid);
        String defaultTimezone = resolveTimezone();
        taskExecutorService.queueUnique(scheduleName,
                BasicAccountInfo.createSystem(tid),
                Schedule.createPeriodical(scheduleName,
                        ScheduleConstants.EveryType.MINUTE,
                        METADATA_UPDATE_RETRY_RATE_IN_MINUTES)
                        .setTimezone(defaultTimezone)
                        .beSilent(),
                (TaskClosure) factory -> updateSavepointMetadataOperation.retryPending());
    }

    private @Nullable String resolveTimezone() {
        SystemFormatsInfo systemFormats = systemFormatsResolver.getSystemFormatsInfo();
        String defaultTimezone = systemFormats.getDefaultTimezone();
        // equalsIgnoreCase returns false for null, so a null configured timezone is returned as
        // null, matching the Nullable annotation. The marker matches in any letter case and is
        // replaced by the detected timezone.
        if ("AUTOMATIC_DETECTION".equalsIgnoreCase(defaultTimezone)) {
            defaultTimezone = timezoneManagementService.detectTimezone();
        }
        return defaultTimezone;
    }

    @EventListener
    private void onAutoUpdateFinished(AutoUpdateFinishedEvent event) {
        // An automatic update finishing triggers SavepointService's post-upgrade savepoint update.
        savepointService.updateAfterProductUpgradeOrImportFinish();
    }

    @EventListener
    private void onSystemTimeChanged(SystemTimeChangedEvent event) throws SavepointServiceException {
        // A SavepointServiceException from the service propagates out of the listener.
        savepointService.onTimeSystemChanged();
    }

    @EventListener
    private void onSystemTimeChangeAccepted(SystemTimeChangeAcceptedEvent event) {
        // Retention resumes when the time change is accepted. KillExpiredSavepointService accepts
        // such changes during a removal pass.
        savepointService.resumeSavepointRetention();
    }
}
