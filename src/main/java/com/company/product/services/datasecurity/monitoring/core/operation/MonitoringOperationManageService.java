/*
 * Registers, runs and removes one background data-collection task per discovery item, each
 * described by a DiscoveryItemMonitoringContext kept in a map keyed by the item's vid. start
 * creates the context and queues a periodic task that fires every 60 seconds and calls
 * runDataCollection, which hands the collector state from one collect call to the next.
 * runDataCollection skips ticks until the context's current frequency has nearly passed, then
 * re-derives that frequency from how long the run took. stop and stopAll mark contexts stopped,
 * close their state and drop their tasks, and every access to the map goes through the shared
 * LOCK.
 */
package com.company.product.services.datasecurity.monitoring.core.operation;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.datasecurity.monitoring.core.MonitoringServiceException;
import com.company.product.services.datasecurity.monitoring.core.operation.integration.MonitoringDataCollectOperationIntegration;
import com.company.product.services.datasecurity.monitoring.core.operation.state.DiscoveryItemMonitoringContext;
import com.company.product.services.datasecurity.monitoring.core.operation.state.MonitoringCollectorState;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class MonitoringOperationManageService {

    /**
     * Logging sink for lifecycle messages and for errors that are caught rather than thrown.
     */
    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;
    @Autowired
    protected TaskExecutorService taskExecutorService;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    @Autowired
    private LicensingService licensingService;

    /**
     * Static, so a single monitor guards the context map across every instance of this service.
     */
    private static final Object LOCK = new Object();
    /**
     * Seconds between scheduler ticks, the frequency each new context starts with, and the elapsed
     * time assumed when a context has never run.
     */
    private static final int FREQ_DATA_COL = 60;

    /**
     * Holds the contexts keyed by discovery item vid, and initialValue supplies an empty HashMap
     * whenever get finds none; only read or changed while holding LOCK.
     */
    private final TenantLocal<Map<String, DiscoveryItemMonitoringContext>> backgroundOperations = new TenantLocal<Map<String, DiscoveryItemMonitoringContext>>() {
        @Override
        protected Map<String, DiscoveryItemMonitoringContext> initialValue() {
            return new HashMap<>();
        }
    };


    /**
     * Registers the item unless monitoring is unlicensed or the item's vid already has a context,
     * so calling it twice for one item queues only one task.
     */
    public void start(final DiscoveryItem discoveryItem,
                      final MonitoringDataCollectOperationIntegration service) throws MonitoringServiceException {

        try {
            if (!isMonitoringLicensed()) {
                return;
            }
            final String diVid = InventoryTypeService.toVid(discoveryItem);
            final String scheduleUuid;
            final DiscoveryItemMonitoringContext context;

            // The lookup and the put share one lock so that two concurrent starts for the same vid
            // cannot both pass the null check.
            synchronized (LOCK) {
                final Map<String, DiscoveryItemMonitoringContext> contextMap = backgroundOperations.get();
                final DiscoveryItemMonitoringContext existingOperation = contextMap.get(diVid);
                if (existingOperation != null) {
                    return;
                }
                alerter.l7info(Options.prefixedBy(discoveryItem), "monitoring.service.operation.manage.register");
                scheduleUuid = UUID.randomUUID().toString();
                context = new DiscoveryItemMonitoringContext(scheduleUuid, discoveryItem, service, FREQ_DATA_COL);
                contextMap.put(diVid, context);

            }

            // Building the schedule and queueing the task happen outside the lock; the context is
            // already in the map, so a stop arriving meanwhile can still find it and mark it
            // stopped.
            final String taskName = Lang.get("monitoring.service.data.collection.init.thread", discoveryItem.getName(), diVid);

            final Schedule schedule = Schedule.createPeriodical(
                    scheduleUuid,
                    taskName,
                    ScheduleConstants.EveryType.SECOND, FREQ_DATA_COL, null)
                    .beSilent();

            // The closure captures this context object, so every tick reuses its frequency, last
            // start time and collector state.
            taskExecutorService.queueUnique(taskName, BasicAccountInfo.createSystem(), schedule,
                    (TaskClosure) factory -> runDataCollection(context));
        } catch (final Throwable t) {
            throw new MonitoringServiceException(t);

        }
    }

    /**
     * Requires the security analytics feature, then either an unexpired licence or a grace period
     * that has not ended, and finally no limited mode.
     */
    public boolean isMonitoringLicensed() {
        boolean result = licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_SECURITY_ANALYTICS, false);
        result = result && (!licensingService.isExpiredLicense() || !licensingService.isGracePeriodModeEnded());
        result = result && !licensingService.isLimitedMode();
        return result;
    }

    public boolean hasRunningOperations() {
        synchronized (LOCK) {
            final Map<String, DiscoveryItemMonitoringContext> contextMap = backgroundOperations.get();
            return !contextMap.isEmpty();
        }
    }

    /**
     * Closes every context's state under the lock and discards the whole map, but removes the
     * scheduled tasks after the lock is released so the executor call never holds LOCK.
     */
    public void stopAll() {
        final List<String> scheduleUuidList = new ArrayList<>();
        synchronized (LOCK) {
            final Map<String, DiscoveryItemMonitoringContext> contextMap = backgroundOperations.get();
            for (final DiscoveryItemMonitoringContext context : contextMap.values()) {
                context.setStopped(true);
                cleanupContext(context);
                scheduleUuidList.add(context.getScheduleUuid());
            }
            backgroundOperations.remove();
        }
        taskExecutorService.removeTasks(scheduleUuidList);
        alerter.l7info("monitoring.service.operation.manage.unregister.all");
    }

    /**
     * Removes only this item's context; the unregister message is logged even when no context was
     * registered.
     */
    public void stop(final DiscoveryItem discoveryItem) {
        String scheduleUuid = null;
        synchronized (LOCK) {
            final Map<String, DiscoveryItemMonitoringContext> contextMap = backgroundOperations.get();
            final DiscoveryItemMonitoringContext context = contextMap.remove(InventoryTypeService.toVid(discoveryItem));
            if (context != null) {
                context.setStopped(true);
                cleanupContext(context);
                scheduleUuid = context.getScheduleUuid();
            }
        }
        if (scheduleUuid != null) {
            taskExecutorService.removeTask(scheduleUuid);
        }
        alerter.l7info(Options.prefixedBy(discoveryItem), "monitoring.service.operation.manage.unregister");
    }

    /**
     * Catches every Throwable and reports it through the alerter, so a failing collection never
     * propagates to the task executor.
     */
    private void runDataCollection(final DiscoveryItemMonitoringContext context) {
        try {
            if (!isMonitoringLicensed()) {
                return;
            }
            if (settingsService.getBooleanValue("system.monitoring.service.disable", false)) {
                return;
            }
            DateTime startTime = DatetimeUtils.getCurrentDatetime();

            final DateTime lastStartTime = context.getLastStartTime();
            // Whole seconds since the previous run, or 60 on the first run so that the check below
            // lets that run through.
            final long diffTime = lastStartTime != null ? (startTime.getMillis() - lastStartTime.getMillis()) / 1000 : FREQ_DATA_COL;

            // skip this run until the current frequency has (almost) elapsed since the last one
            if (diffTime + 30 < context.getCurrentFrequency()) {
                // Example: with a frequency of 300 and the last start 240 s ago, 240 + 30 = 270 <
                // 300 and the tick is skipped; at 300 s, 330 >= 300 and the collection runs.
                return;
            }
            // Recorded before collecting, so a run that throws still counts as a start for the
            // next check.
            context.setLastStartTime(startTime);
            final DiscoveryItem discoveryItem = context.getDiscoveryItem();
            // A context stopped since the last tick closes its state instead of calling collect.
            if (context.isStopped()) {
                final String messageId = "monitoring.service.operation.manage.stopping.self";
                alerter.l7info(Options.prefixedBy(discoveryItem), messageId);
                cleanupContext(context);
            } else {
                // The state returned here replaces the previous one and is handed back on the next
                // call; on the first call the stored state is still null.
                final MonitoringCollectorState state = context.getService().collect(discoveryItem, context.getCollectorContext(), context.getCurrentFrequency(), startTime);
                context.setCollectorContext(state);
            }
            // Checked again because stop may set the flag while collect is running; close can
            // therefore be reached more than once for the same state.
            if (context.isStopped()) {
                final String messageId = "monitoring.service.operation.manage.stopping.self";
                alerter.l7info(Options.prefixedBy(discoveryItem), messageId);
                cleanupContext(context);
            }
            DateTime finishTime = DatetimeUtils.getCurrentDatetime();
            // Runs even when the context was stopped, and only after a collection that did not
            // throw.
            context.setCurrentFrequency(getNextOperationRate(startTime, finishTime));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    // the longer a collection took, the less often the next ones are run
    private int getNextOperationRate(final DateTime startTime, final DateTime finishTime) {
        // Truncated to whole seconds, so a run of 59.9 s counts as 59 and gives 60, a run of 120 s
        // gives 300, and a run of 300 s or more gives 600.
        final long timeSpent = (finishTime.getMillis() - startTime.getMillis()) / 1000;
        final int operationRate;
        if (timeSpent < 60) {
            operationRate = 60;
        } else if (timeSpent >= 60 && timeSpent < 300) {
            operationRate = 300;
        } else {
            operationRate = 600;
        }
        return operationRate;
    }

    /**
     * Closes the state but leaves it in the context, and logs close failures instead of throwing
     * so that stopAll still visits every remaining context.
     */
    private void cleanupContext(final DiscoveryItemMonitoringContext context) {
        try {
            final MonitoringCollectorState state = context.getCollectorContext();
            if (state != null) {
                state.close();
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
