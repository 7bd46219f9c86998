/*
 * Drives a tenant through its lifecycle phases (enable, after-enable, disable, after-disable,
 * removal, after-removal) by calling the matching hook on an ordered list of lifecycle-aware
 * services. The lists are built once after injection: disable uses the enable order reversed,
 * while removal keeps the enable order. The logging service stays outside the lists so it can be
 * started before the listed services and stopped after them. The tenant database is opened before
 * services are enabled and closed after they are disabled or removed. If a service fails partway
 * through enable or disable, the services already handled are rolled back in reverse order before
 * the error is rethrown.
 */
package com.company.product.services.multitenancy.core.lifecycle;

import static com.company.product.services.multitenancy.core.MultitenancyInfoService.isMasterTenant;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.home.pql.core.ProductQualifiedLeadService;
import com.company.product.services.multitenancy.MultitenancyConstants.STATE_CHANGE_REASON;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.database.DatabaseControlService;
import com.company.product.services.multitenancy.database.DatabaseControlServiceException;
import com.company.product.services.multitenancy.tenant.model.LicenseAllocationInfo;
import com.company.product.services.ransomware.configuration.core.RansomwareScanEventHandlingService;
import com.company.product.services.savepoint.core.SavepointEventHandlingService;
import com.company.product.services.support.core.SupportEventHandlingService;
import com.company.product.services.timecounter.core.TimeCounterEventHandlingService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;


import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TenantInitializationService {
    /**
     * Opens, closes and denies access to the per-tenant database; it is called only for tenants
     * that are not remote.
     */
    @Autowired
    private DatabaseControlService databaseControlService;
    /**
     * Receives every error that is swallowed rather than rethrown, during rollback and in the
     * after-phase methods.
     */
    @Autowired
    @Qualifier("AlerterMt")
    private Alerter alerter;

    /**
     * Kept out of every plan: it is enabled before the plan runs and disabled, removed or
     * after-handled outside the loops, so log events stay available while the other services
     * change state.
     */
    @Autowired
    private TenantLifecycleAware loggingServiceImpl;
    /**
     * Spring resolves each of these same-typed fields by matching its field name to a bean name
     * when more than one bean matches, so renaming a field can change which bean is injected.
     */
    @Autowired
    private TenantLifecycleAware ephemeralDataServiceImpl;
    @Autowired
    private TenantLifecycleAware repositoryImportSessionService;
    @Autowired
    private TenantLifecycleAware maintenanceService;
    @Autowired
    private TenantLifecycleAware backupRepositoryEventHandlingService;
    @Autowired
    private TenantLifecycleAware hypervisorDiscoveryPeriodicUpdateService;
    @Autowired
    private TenantLifecycleAware jobEventHandlingService;
    @Autowired
    private TenantLifecycleAware licensingEventHandlingService;
    @Autowired
    private TenantLifecycleAware licensedUnitsManagementService;
    @Autowired
    private TenantLifecycleAware brandingResolver;
    @Autowired
    private TenantLifecycleAware brandingService;
    @Autowired
    private TenantLifecycleAware messageNotificationSettingsResolver;
    @Autowired
    private TenantLifecycleAware systemFormatsResolver;
    @Autowired
    private TenantLifecycleAware transporterLoadManagerService;
    @Autowired
    private TenantLifecycleAware lockServiceImpl;
    @Autowired
    private TenantLifecycleAware reportingEventHandlingService;
    @Autowired
    private TenantLifecycleAware scheduleServiceImpl;
    @Autowired
    private TenantLifecycleAware callHomeDialogService;
    @Autowired
    private TenantLifecycleAware requestThrottlingService;
    @Autowired
    private TenantLifecycleAware authenticationServiceDefaults;
    @Autowired
    private TenantLifecycleAware backupServiceDefaults;
    @Autowired
    private TenantLifecycleAware brandingServiceDefaults;
    @Autowired
    private TenantLifecycleAware transporterEventHandlingService;
    @Autowired
    private TenantLifecycleAware eventMaintenanceService;
    @Autowired
    private TenantLifecycleAware messageNotificationServiceEventHandlingService;
    @Autowired
    private TenantLifecycleAware itemRecoveryResolverService;
    @Autowired
    private TenantLifecycleAware itemRecoveryService;
    @Autowired
    private TenantLifecycleAware rtsItemRecoveryService;
    @Autowired
    private TenantLifecycleAware licensingServiceDefaults;
    @Autowired
    private TenantLifecycleAware tenantStatsUpdater;
    @Autowired
    private TenantLifecycleAware multitenancyFencingService;
    @Autowired
    private TenantLifecycleAware periodicBundleUploadService;
    @Autowired
    private TenantLifecycleAware volatileObjectService;
    @Autowired
    private TenantLifecycleAware tenantDefaultsService;
    /**
     * The qualifier selects the bean by name here, so this field name does not decide the match.
     */
    @Autowired
    @Qualifier("SettingsService")
    private TenantLifecycleAware settingsService;
    @Autowired
    private TenantLifecycleAware settingsEventHandlingService;
    @Autowired
    private TenantLifecycleAware taskExecutorServiceImpl;
    @Autowired
    private TenantLifecycleAware configurationInfoServiceDefaults;
    @Autowired
    private TenantLifecycleAware vmwareDiscoveryService;
    @Autowired
    private TenantLifecycleAware transporterAccessMonitorService;
    @Autowired
    private TenantLifecycleAware activityEventHandlingService;
    @Autowired
    private TenantLifecycleAware globalSettingsService;
    @Autowired
    private TenantLifecycleAware selfBackupEventHandlingService;
    @Autowired
    private TenantLifecycleAware selfBackupExecutionEventHandlingService;
    @Autowired
    private TenantLifecycleAware liveChatEventHandlingService;
    @Autowired
    private TenantLifecycleAware bandwidthAllocationService;
    @Autowired
    private TenantLifecycleAware bandwidthThrottlingEventHandlingService;
    @Autowired
    private TenantLifecycleAware activeDirectoryEventHandlingService;
    @Autowired
    private TenantLifecycleAware removeDeleteUsersGroupsEventHandlingService;
    @Autowired
    private TenantLifecycleAware sslCertificateEventHandlingService;
    @Autowired
    private TenantLifecycleAware callHomeEventService;
    @Autowired
    private TenantLifecycleAware autoUpdateEventHandlingService;
    @Autowired
    private TenantLifecycleAware tapeEventHandlingService;
    @Autowired
    private TenantLifecycleAware dataCollectorEventHandlingService;
    @Autowired
    private TenantLifecycleAware registrationEventHandlingService;
    @Autowired
    private TenantLifecycleAware usersRolesEventHandlingService;
    @Autowired
    private TenantLifecycleAware mspEventHandlingService;
    @Autowired
    private TenantLifecycleAware standaloneEventHandlingService;
    /**
     * Declared with its own class rather than the shared interface, yet it is placed in the plans
     * alongside the others.
     */
    @Autowired
    private ProductQualifiedLeadService productQualifiedLeadService;
    @Autowired
    private TenantLifecycleAware monitoringEventHandlingService;
    @Autowired
    private TenantLifecycleAware externalDatabaseEventHandlingService;
    @Autowired
    private SavepointEventHandlingService savepointEventHandlingService;
    @Autowired
    private TimeCounterEventHandlingService timeCounterEventHandlingService;
    @Autowired
    private TenantLifecycleAware productUsageEventHandlingService;
    @Autowired
    private TenantLifecycleAware hypervisorDiscoveryService;
    @Autowired
    private TenantLifecycleAware expertLocalizationEventHandlingService;
    @Autowired
    private SupportEventHandlingService supportEventHandlingService;
    @Autowired
    private TenantLifecycleAware fileIndexingEventHandlingService;
    @Autowired
    private TenantLifecycleAware alertTemplateEventHandlingService;
    @Autowired
    private TenantLifecycleAware monitoringReportEventHandlingService;
    @Autowired
    private TenantLifecycleAware alertMailQueueService;
    @Autowired
    private TenantLifecycleAware mtDataCollectEventHandlingService;
    @Autowired
    private TenantLifecycleAware activeDirectConnectEventHandlingService;
    @Autowired
    private TenantLifecycleAware debugConfigService;
    @Autowired
    private TenantLifecycleAware httpProxyEventHandlingService;
    @Autowired
    private RansomwareScanEventHandlingService ransomwareScanEventHandlingService;

    /**
     * Order in which services are enabled for local tenants; after-enable walks the same order.
     */
    private List<TenantLifecycleAware> enablePlan;
    /**
     * Same order as enablePlan, so removal hooks run in enable order, not reversed.
     */
    private List<TenantLifecycleAware> removalPlan;
    /**
     * enablePlan reversed, so the last service to start is the first to stop; after-disable walks
     * this order too.
     */
    private List<TenantLifecycleAware> disablePlan;

    /**
     * The remote-tenant plans are built empty in init, so for a remote tenant the plan loops run
     * no hooks.
     */
    private List<TenantLifecycleAware> enableRemoteTenantPlan;
    private List<TenantLifecycleAware> disableRemoteTenantPlan;
    private List<TenantLifecycleAware> removalRemoteTenantPlan;


    /**
     * Runs once after all fields are injected, because the plans read those fields; building the
     * lists earlier would capture nulls.
     */
    @PostConstruct
    private void init() {
        // Order matters: settings, scheduling, locks and defaults come before the services that
        // read them. Moving a service earlier can make its enable hook run before something it
        // depends on is ready.
        enablePlan = CollectionUtils.arl(
                settingsService,
                globalSettingsService,
                taskExecutorServiceImpl,
                scheduleServiceImpl,
                configurationInfoServiceDefaults,
                authenticationServiceDefaults,
                lockServiceImpl,
                ephemeralDataServiceImpl,
                repositoryImportSessionService,
                requestThrottlingService,
                brandingServiceDefaults,
                brandingResolver,
                brandingService,
                tenantDefaultsService,
                messageNotificationSettingsResolver,
                systemFormatsResolver,
                licensedUnitsManagementService,
                licensingServiceDefaults,
                licensingEventHandlingService,
                transporterAccessMonitorService,
                transporterLoadManagerService,
                transporterEventHandlingService,
                backupServiceDefaults,
                backupRepositoryEventHandlingService,
                tapeEventHandlingService,
                hypervisorDiscoveryPeriodicUpdateService,
                vmwareDiscoveryService,
                callHomeDialogService,
                periodicBundleUploadService,
                maintenanceService,
                reportingEventHandlingService,
                volatileObjectService,
                itemRecoveryResolverService,
                itemRecoveryService,
                rtsItemRecoveryService,
                jobEventHandlingService,
                eventMaintenanceService,
                messageNotificationServiceEventHandlingService,
                tenantStatsUpdater,
                multitenancyFencingService,
                activityEventHandlingService,
                selfBackupEventHandlingService,
                selfBackupExecutionEventHandlingService,
                liveChatEventHandlingService,
                bandwidthAllocationService,
                bandwidthThrottlingEventHandlingService,
                sslCertificateEventHandlingService,
                callHomeEventService,
                autoUpdateEventHandlingService,
                activeDirectoryEventHandlingService,
                removeDeleteUsersGroupsEventHandlingService,
                dataCollectorEventHandlingService,
                registrationEventHandlingService,
                usersRolesEventHandlingService,
                mspEventHandlingService,
                standaloneEventHandlingService,
                productQualifiedLeadService,
                monitoringEventHandlingService,
                externalDatabaseEventHandlingService,
                savepointEventHandlingService,
                timeCounterEventHandlingService,
                productUsageEventHandlingService,
                hypervisorDiscoveryService,
                expertLocalizationEventHandlingService,
                supportEventHandlingService,
                fileIndexingEventHandlingService,
                alertTemplateEventHandlingService,
                monitoringReportEventHandlingService,
                alertMailQueueService,
                settingsEventHandlingService,
                mtDataCollectEventHandlingService,
                activeDirectConnectEventHandlingService,
                httpProxyEventHandlingService,
                debugConfigService,
                ransomwareScanEventHandlingService
        );

        // Removal and disable each get their own copy, so reversing disablePlan leaves enablePlan
        // and removalPlan in their original order.
        removalPlan = new ArrayList<>(enablePlan);
        disablePlan = new ArrayList<>(enablePlan);
        Collections.reverse(disablePlan);

        enableRemoteTenantPlan = new ArrayList<>();
        disableRemoteTenantPlan = new ArrayList<>();
        // Copied from the remote enable plan, which is empty at this point, so it is also empty.
        removalRemoteTenantPlan = new ArrayList<>(enableRemoteTenantPlan);
    }

    /**
     * Enables a tenant. Logging, session setup and the database are handled first and are undone
     * if they fail. Then each plan service is enabled in order. A failure in the plan triggers a
     * reverse rollback and is rethrown wrapped in MultitenancyServiceException.
     */
    public void runEnable(String tid, String tenantName, boolean remote, @N LicenseAllocationInfo lai, STATE_CHANGE_REASON reason) throws MultitenancyServiceException {
        boolean isMasterTenant = isMasterTenant(tid);
        final var request = new TenantLifecycleRequest(tid, tenantName, remote, reason, lai);

        try {
            // The master tenant skips the logging hook here, so the rollback paths below also skip
            // disabling it for the master.
            if (!isMasterTenant) {
                loggingServiceImpl.tenantEnable(request);
            }

            // The dialect-specific session factory is set up only when the master tenant is
            // enabled during startup.
            if (isMasterTenant && request.isStartup()) {
                databaseControlService.setupSessionFactoryByDialect();
            }

            // Remote tenants have no local database, so every database call in this class is
            // skipped when remote is true.
            if (!remote) {
                databaseControlService.enableDatabaseIfExists(tid);
            }
        } catch (Throwable t) {
            // Undo the logging enable so a failed pre-plan step leaves no half-started tenant
            // logging behind.
            if (!isMasterTenant) {
                try {
                    loggingServiceImpl.tenantDisable(request);
                } catch (Throwable t1) {
                    alerter.error(t1);
                }
            }

            throw new MultitenancyServiceException(t);
        }

        final var plan = getEnablePlan(remote);
        // Records each service only after its tenantEnable returns, so the list holds exactly the
        // services that need undoing.
        final var processed = new ArrayList<TenantLifecycleAware>(plan.size());

        try {
            for (TenantLifecycleAware service : plan) {
                service.tenantEnable(request);
                processed.add(service);
            }
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        } finally {
            // Sizes differ only when a service threw. For example, if the third service throws,
            // processed holds the first two; they are disabled as second then first, then
            // after-disabled in that same reversed order.
            if (plan.size() != processed.size()) {
                Collections.reverse(processed);
                // Each undo step is caught separately, so one failing service does not stop the
                // others from being rolled back.
                for (TenantLifecycleAware service : processed) {
                    try {
                        service.tenantDisable(request);
                    } catch (Exception e) {
                        alerter.error(e);
                    }
                }

                for (TenantLifecycleAware service : processed) {
                    try {
                        service.tenantAfterDisable(request);
                    } catch (Exception e) {
                        alerter.error(e);
                    }
                }

                // Closes the database opened before the plan ran, so a failed enable leaves it
                // closed.
                if (!remote) {
                    try {
                        databaseControlService.closeDatabase(tid);
                    } catch (DatabaseControlServiceException e) {
                        alerter.error(e);
                    }
                }

                if (!isMasterTenant) {
                    try {
                        loggingServiceImpl.tenantDisable(request);
                    } catch (Throwable t1) {
                        alerter.error(t1);
                    }
                }
            }
        }
    }

    /**
     * Runs the after-enable hooks for logging and then for each service in enable order. Any
     * throwable is alerted and not rethrown, so the first failing service stops the remaining
     * hooks without failing the caller.
     */
    public void runAfterEnable(String tid, String tenantName, boolean remote, @N LicenseAllocationInfo lai, STATE_CHANGE_REASON reason) {
        boolean isMasterTenant = isMasterTenant(tid);

        final var request = new TenantLifecycleRequest(tid, tenantName, remote, reason, lai);

        try {
            // Called for the master tenant as well, unlike tenantEnable in runEnable.
            loggingServiceImpl.tenantAfterEnable(request);

            List<TenantLifecycleAware> plans = getEnablePlan(remote);

            for (final var service : plans) {
                service.tenantAfterEnable(request);
            }

        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Disables a tenant by walking the disable plan, which is the enable order reversed. On
     * failure the services already disabled are re-enabled and the error is rethrown, so the
     * database-close and logging steps after the try run only when every service disabled cleanly.
     */
    public void runDisable(String tid, String tenantName, boolean remote, @N LicenseAllocationInfo lai, STATE_CHANGE_REASON reason, boolean bulkSystemStateChange) throws MultitenancyServiceException {
        boolean isMasterTenant = isMasterTenant(tid);
        // bulkSystemStateChange travels on the request so each service can tell a bulk state
        // change apart from a single-tenant one.
        final var request = new TenantLifecycleRequest(tid, tenantName, remote, reason, lai)
                .setBulkSystemStateChange(bulkSystemStateChange);

        final var plan = getDisablePlan(remote);
        final var processed = new ArrayList<TenantLifecycleAware>(plan.size());

        try {
            for (TenantLifecycleAware service : plan) {
                service.tenantDisable(request);
                processed.add(service);
            }
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        } finally {
            // Reversing processed gives enable order again. For example, with disablePlan [C, B,
            // A], if A throws then processed [C, B] becomes [B, C], and B is re-enabled before C.
            if (plan.size() != processed.size()) {
                Collections.reverse(processed);
                for (TenantLifecycleAware service : processed) {
                    try {
                        service.tenantEnable(request);
                    } catch (Exception e) {
                        alerter.error(e);
                    }
                }

                for (TenantLifecycleAware service : processed) {
                    try {
                        service.tenantAfterEnable(request);
                    } catch (Exception e) {
                        alerter.error(e);
                    }
                }
            }
        }

        // Reached only after a successful disable, so the database is closed once the services no
        // longer use it.
        if (!remote) {
            try {
                databaseControlService.closeDatabase(tid);
            } catch (DatabaseControlServiceException e) {
                alerter.error(e);
            }
        }

        // logging service disabled at the last stage
        try {
            // Runs for the master tenant too, and failures here are only alerted.
            loggingServiceImpl.tenantDisable(request);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Calls after-disable on each service in disable order, then on logging last. The first
     * throwable stops the loop and is alerted, not rethrown.
     */
    public void runAfterDisable(String tid, String tenantName, boolean remote, LicenseAllocationInfo lai, STATE_CHANGE_REASON reason) {
        final var request = new TenantLifecycleRequest(tid, tenantName, remote, reason, lai);

        try {
            for (TenantLifecycleAware service : getDisablePlan(remote)) {
                service.tenantAfterDisable(request);
            }

            loggingServiceImpl.tenantAfterDisable(request);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Removes a tenant by enabling logging, opening or fencing its database, and then calling the
     * removal hook on each service in enable order. Failures in the removal loop are alerted, not
     * rethrown, and leave logging disabled instead of removed.
     */
    public void runRemoval(String tid, String tenantName, boolean remote, boolean destroy, boolean creationAbandoned) throws MultitenancyServiceException {
        boolean isMasterTenant = isMasterTenant(tid);

        // Checked before anything is enabled, so a request for the master tenant changes no state.
        if (isMasterTenant) {
            throw new FeatureNotSupportedException("cannot remove master tenant");
        }

        // Removal always records a manual reason and carries no license allocation info. destroy
        // is passed through for the services to read.
        final var request = new TenantRemoveLifecycleRequest(tid, tenantName, STATE_CHANGE_REASON.MANUAL, null, destroy);
        boolean databaseMissing = false;

        try {
            // at least log events shall be enabled at this stage
            loggingServiceImpl.tenantEnable(request);

            if (!remote) {
                // Counts as missing only when creation was abandoned and no database exists; an
                // existing database is opened as usual even after an abandoned creation.
                databaseMissing = creationAbandoned && !databaseControlService.isDatabaseExists(tid);

                if (databaseMissing) {
                    alerter.l7info("services.mt.tenant.removal.no.database", new Object[]{tenantName, tid});
                    // With no database to open, access is denied instead, and the close steps
                    // below are skipped because nothing was opened.
                    databaseControlService.denyDatabaseAccess(tid);
                } else {
                    databaseControlService.enableDatabaseIfExists(tid);
                }
            }
        } catch (Exception e) {
            // Setup failures are wrapped and rethrown, so the removal loop never runs on a tenant
            // that is only partly set up.
            throw new MultitenancyServiceException(e);
        }

        try {
            for (TenantLifecycleAware service : getRemovalPlan(remote)) {
                service.tenantRemove(request);
            }

            if (!remote && !databaseMissing) {
                databaseControlService.closeDatabase(tid);
            }

            // Logging is removed last so the service removals above can still log.
            loggingServiceImpl.tenantRemove(request);
        } catch (Throwable t) {
            alerter.error(t);

            if (!remote && !databaseMissing) {
                try {
                    databaseControlService.closeDatabase(tid);
                } catch (DatabaseControlServiceException e) {
                    alerter.error(e);
                }
            }

            try {
                // After a failed removal, logging is only disabled, so a later removal attempt can
                // enable it again.
                loggingServiceImpl.tenantDisable(request);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
        }
    }

    /**
     * Calls after-remove on each service in enable order and then on logging. It has no catch, so
     * a failing hook stops the rest and propagates to the caller.
     */
    public void runAfterRemoval(String tid, String tenantName, boolean remote, boolean wasDestroyed) {
        boolean isMasterTenant = isMasterTenant(tid);

        if (isMasterTenant) {
            throw new FeatureNotSupportedException("cannot remove master tenant");
        }

        // wasDestroyed fills the same request slot that destroy fills in runRemoval.
        final var request = new TenantRemoveLifecycleRequest(tid, tenantName, STATE_CHANGE_REASON.MANUAL, null, wasDestroyed);

        for (TenantLifecycleAware service : getRemovalPlan(remote)) {
            service.tenantAfterRemove(request);
        }

        loggingServiceImpl.tenantAfterRemove(request);
    }


    /**
     * Picks the plan by the remote flag; the remote lists are built empty, so remote tenants get
     * no service hooks.
     */
    private List<TenantLifecycleAware> getEnablePlan(boolean remoteTenant) {
        return remoteTenant ? enableRemoteTenantPlan : enablePlan;
    }

    private List<TenantLifecycleAware> getDisablePlan(boolean remoteTenant) {
        return remoteTenant ? disableRemoteTenantPlan : disablePlan;
    }

    private List<TenantLifecycleAware> getRemovalPlan(boolean remoteTenant) {
        return remoteTenant ? removalRemoteTenantPlan : removalPlan;
    }

}
