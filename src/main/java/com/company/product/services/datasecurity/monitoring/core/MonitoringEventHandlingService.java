/*
 * Starts, stops and cleans up monitoring integrations in response to tenant lifecycle callbacks
 * and licensing events. Enabling a tenant queues a start-up task under that tenant's system
 * account; for the master tenant it also queues a unique periodic cleanup task that runs every
 * five minutes across enabled tenants. Installing a license re-evaluates licensing and starts or
 * stops operations and the cleanup schedule. Entering limited mode, disabling a tenant or removing
 * it stops all operations. Tenant-specific work runs through RunAsClosure as a system identity for
 * the given tid, and most failures are reported to the alerter rather than thrown.
 */
package com.company.product.services.datasecurity.monitoring.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.datasecurity.monitoring.core.integration.MonitoringServiceIntegration;
import com.company.product.services.datasecurity.monitoring.core.integration.MonitoringServiceIntegrationException;
import com.company.product.services.datasecurity.monitoring.core.operation.MonitoringOperationManageService;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.events.LimitedModeEnter;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class MonitoringEventHandlingService implements TenantLifecycleAware {

    /**
     * Receives every error this service catches, and is the object this bean registers its
     * listeners with at master start-up.
     */
    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    protected TaskExecutorService taskExecutorService;

    @Autowired
    protected MultitenancyInfoService multitenancyInfoService;

    @Autowired
    protected MonitoringOperationManageService monitoringOperationManageService;


    /**
     * One fixed schedule id is shared by queueUnique and removeTask, so the same cleanup schedule
     * can be created, replaced and removed.
     */
    private static final String CLEANUP_DATA_SCHEDULE_UUID = "402897817AAE644B017AAE644BA30000";

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        // Listener registration happens only on the master tenant's start-up enable; all other
        // enables skip it but still schedule monitoring.
        if (request.isMasterTenant() && request.isStartup()) {
            alerter.addListenersForInstance(this);
        }

        // Runs for every tenant that is enabled, master or not.
        scheduleMonitoringOperations(request.getTid());
    }

    @EventListener
    private void onNewLicenseInstalled(NewLicenseInstalledEvent event) {
        // The event's tenant identifier chooses the tenant under which licensing is re-evaluated.
        applyLicenseAttributes(event.getTenantIdentifier());

    }

    @EventListener
    private void onLimitedModeEnter(LimitedModeEnter event) {
        // Only the master tenant acts on this event; it then stops operations tenant by tenant.
        if (!MultitenancyInfoService.isMasterTenant()) {
            return;
        }

        // The LinkedHashSet keeps the tid "0" first and drops it as a duplicate if it is also
        // among the enabled local tenants.
        Set<String> tids = new LinkedHashSet<>();
        tids.add("0");
        tids.addAll(multitenancyInfoService.getEnabledLocalTenants().keySet());

        for (String tid : tids) {
            stopAll(tid);
        }
    }

    private void scheduleMonitoringOperations(String tid) {
        try {
            // The start is queued as a task under the tenant's system account rather than run
            // inline. startMonitoring rechecks the license when the task actually runs.
            taskExecutorService.queue(
                    Lang.get("monitoring.services.data.collection.initialization"),
                    BasicAccountInfo.createSystem(tid),
                    factory -> startMonitoring()
            );

            // Cleanup is scheduled only from the master tenant because cleanupData itself loops
            // over all enabled local tenants.
            if (MultitenancyInfoService.isMasterTenant(tid)) {
                scheduleCleanupDataTask();
            }
        } catch (Exception e) {
            // Queueing failures are reported and not propagated, so tenant enabling continues.
            alerter.error(e);
        }
    }

    private void scheduleCleanupDataTask() {
        String cleanupTaskName = Lang.get("monitoring.service.data.collection.cleanup");
        // queueUnique with the fixed schedule id yields a single silent schedule repeating every 5
        // minutes. The cast picks the TaskClosure type for the lambda.
        taskExecutorService.queueUnique(
                cleanupTaskName,
                BasicAccountInfo.createMasterSystem(),
                Schedule.createPeriodical(
                        CLEANUP_DATA_SCHEDULE_UUID,
                        cleanupTaskName,
                        ScheduleConstants.EveryType.MINUTE,
                        5,
                        null
                ).beSilent(),
                (TaskClosure) factory -> cleanupData()
        );
    }

    private void applyLicenseAttributes(String tid) {
        // Runs the license logic as the system user of tid; the NoException variant means nothing
        // from here reaches the event dispatcher.
        new RunAsClosure() {
            @Override
            public <T> T execute() {
                try {
                    boolean canUse = canUseMonitoring();
                    if (canUse) {
                        // Starting only when nothing is running avoids a second start on repeated
                        // license installs.
                        if (!monitoringOperationManageService.hasRunningOperations()) {
                            startMonitoring();
                        }
                    } else {
                        // With an unusable license, operations always stop. Monitored items are
                        // deleted only outside limited mode, so limited mode stops collection but
                        // keeps the items.
                        monitoringOperationManageService.stopAll();

                        if (!licensingService.isLimitedMode()) {
                            deleteAllMonitoredItems();
                        }
                    }

                    if (MultitenancyInfoService.isMasterTenant(tid)) {
                        // The cleanup schedule is always removed first and recreated only when
                        // monitoring is usable, so an unlicensed master ends up with no cleanup
                        // schedule.
                        taskExecutorService.removeTask(CLEANUP_DATA_SCHEDULE_UUID);

                        if (canUse) {
                            scheduleCleanupDataTask();
                        }
                    }
                } catch (Exception e) {
                    alerter.error(e);
                }

                return null;
            }
        }.runAsSystemNoException(tid);
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        // Both disable and remove go through the same per-tenant stop.
        stopAll(request.getTid());
    }

    @Override
    public void tenantRemove(TenantRemoveLifecycleRequest request) {
        stopAll(request.getTid());
    }


    /**
     * Re-checks the license at run time because this runs later from a queued task. Any failure,
     * including one from a single integration, ends the loop for the remaining integrations and is
     * reported.
     */
    private void startMonitoring() {
        try {
            if (!canUseMonitoring()) {
                return;
            }
            IntegrationHolder<MonitoringServiceIntegration> dataCollectorIntegration =
                    integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class);
            for (MonitoringServiceIntegration integration : dataCollectorIntegration.getIntegrations()) {
                integration.startMonitoring();
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Each tid from the enabled-tenants map is re-checked with the static isEnabled before work
     * starts. The per-tenant try block keeps one tenant's failure from stopping cleanup of the
     * others.
     */
    private void cleanupData() {
        Map<String, TenantInfo> enabledTenants = multitenancyInfoService.getEnabledLocalTenants();
        for (String tid : enabledTenants.keySet()) {
            if (!MultitenancyInfoService.isEnabled(tid)) {
                continue;
            }

            try {
                // runAsSystem can throw, unlike the NoException variant used elsewhere, and that
                // is why it sits inside the try.
                new RunAsClosure() {
                    @Override
                    public <T> T execute() throws MonitoringServiceIntegrationException {
                        IntegrationHolder<MonitoringServiceIntegration> dataCollectorIntegration =
                                integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class);
                        for (MonitoringServiceIntegration integration : dataCollectorIntegration.getIntegrations()) {
                            integration.cleanupData();
                        }

                        return null;
                    }
                }.runAsSystem(tid);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    private void stopAll(String tid) {
        // Running as the tenant's system user makes the parameterless stopAll act in that tenant's
        // context; errors are swallowed by runAsSystemNoException.
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                monitoringOperationManageService.stopAll();

                return null;
            }
        }.runAsSystemNoException(tid);
    }

    /**
     * Throws instead of reporting, and relies on applyLicenseAttributes to catch and report.
     */
    private void deleteAllMonitoredItems()
            throws MonitoringServiceIntegrationException {
        IntegrationHolder<MonitoringServiceIntegration> dataCollectorIntegration =
                integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class);
        for (MonitoringServiceIntegration integration : dataCollectorIntegration.getIntegrations()) {
            integration.deleteAllMonitoredItems();
        }
    }

    /**
     * The single license check used by every start, stop and schedule decision in this class.
     */
    private boolean canUseMonitoring() {
        return monitoringOperationManageService.isMonitoringLicensed();
    }
}
