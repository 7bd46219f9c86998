/*
 * Handles tenant lifecycle calls for the master tenant and sets up recurring maintenance tasks. On
 * startup in multitenancy mode it checks the configured database name against tenant naming
 * limits; outside multitenancy mode it initializes the external database service instead. After
 * enabling, a non-embedded database gets a task that writes a product-alive record through the
 * database integration every few seconds. An embedded database gets two daily tasks that compare
 * file size and used workloads against fixed limits and raise a warning alarm. Each daily task
 * saves its last run time in settings and removes itself once its alarm exists.
 */
package com.company.product.services.externaldatabase.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.externaldatabase.core.dto.DatabaseSettings;
import com.company.product.services.externaldatabase.core.event.DatabaseLoadOverLimitEvent;
import com.company.product.services.externaldatabase.core.event.DatabaseNameTooLongForTenantsEvent;
import com.company.product.services.externaldatabase.core.event.DatabaseSizeOverLimitEvent;
import com.company.product.services.externaldatabase.core.integration.DatabaseTypeServiceIntegration;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.reboot.core.RebootService;
import com.company.product.services.reboot.core.dto.RebootStateHolder;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.utils.DatetimeUtils;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.sql.SQLException;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Every branch of the lifecycle methods below acts only for the master tenant, whichever tenant
 * triggered the call.
 */
@Service
public class ExternalDatabaseEventHandlingService implements TenantLifecycleAware {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private DatabaseManagementService databaseManagementService;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    private ExternalDatabaseService externalDatabaseService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private RebootService rebootService;

    private static final int PRODUCT_ALIVE_UPDATE_RATE = 3; // in secs
    private static final int DATABASE_PERFORMANCE_CAPABILITY_CHECK_RATE = 1; // in days
    private static final int DATABASE_SIZE_CAPABILITY_CHECK_RATE = 1; // in days

    /**
     * Fixed identifiers let setup find an already scheduled task with getTaskSchedule and let
     * removeTask target the same task later.
     */
    private static final String SCHEDULED_TASK_DATABASE_PERFORMANCE_CAPABILITY_CHECK_UUID = "5013318645464844B3D726BFB75D4017";
    private static final String SCHEDULED_TASK_DATABASE_SIZE_CAPABILITY_CHECK_UUID = "E8D839F4A7134B2D834DD1623DB55F87";

    /**
     * Package-private rather than private, so other classes in this package can address the
     * product-alive task.
     */
    static final String SCHEDULED_TASK_PRODUCT_ALIVE_UPDATE_UUID = "3572B298D9714F78B99A9CEABAA3C1B3";

    /**
     * Used-workload count above which an embedded database raises a load warning; the comparison
     * is strict, so exactly 100 workloads raises nothing.
     */
    private static final int INTERNAL_DATABASE_PROTECTED_WORKLOADS_LIMIT = 100;
    /**
     * Compared in bytes against the length of the embedded master database file.
     */
    private static final long DATABASE_SIZE_LIMIT = 2147483648L; // 2gb

    @PostConstruct
    private void init() {
        alerter.addListenersForInstance(this);
    }

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // The name check comes before the multitenancy return below, so it runs only in
        // multitenancy mode and only on master startup.
        if (request.isMasterTenant() && request.isStartup() && MultitenancyInfoService.isMultitenancyModeEnabled()) {
            warnIfDatabaseNameTooLongForTenants();
        }

        // In multitenancy mode the external database service is never initialized here.
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            return;
        }

        if (request.isMasterTenant() && request.isStartup()) {
            externalDatabaseService.initialize();
        }
    }

    /**
     * Alarms only when the name passes physical-name validation but fails configured-name
     * validation with the flag true. A missing integration, a null name or a failed physical check
     * returns without an alarm, and any other throwable is logged rather than thrown, so tenant
     * enabling goes on.
     */
    private void warnIfDatabaseNameTooLongForTenants() {
        try {
            DatabaseSettings settings = externalDatabaseService.getCurrentDatabaseSettings();
            DatabaseTypeServiceIntegration integration =
                    integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(settings.getType());
            if (integration == null || settings.getDatabaseName() == null) {
                return;
            }
            try {
                integration.validatePhysicalDatabaseName(settings.getDatabaseName());
            } catch (SQLException e) {
                return;
            }
            try {
                integration.validateConfiguredDatabaseName(settings.getDatabaseName(), true);
            } catch (SQLException e) {
                alerter.alarmError(EventConstants.SOURCE.EXTERNAL_DATABASE, new DatabaseNameTooLongForTenantsEvent());
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        // The database configuration is read for the master tenant, and whether it is embedded
        // decides which recurring tasks start.
        DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(request.getTid(), request.isMasterTenant());
        // This condition and the next are exclusive, so the master tenant gets either the
        // product-alive task or the capability checks, never both.
        if (request.isMasterTenant() && !dc.isEmbedded()) {
            updateProductAlivePeriodically();
        }
        if (request.isMasterTenant() && dc.isEmbedded()) {
            try {
                // A scheduling failure is reported but does not fail the lifecycle call.
                setupPeriodicDatabaseCapabilityCheck();
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) {
        if (request.isMasterTenant()) {
            // Only the product-alive task is removed here; the daily capability checks stay
            // scheduled.
            taskExecutorService.removeTask(SCHEDULED_TASK_PRODUCT_ALIVE_UPDATE_UUID);
        }
    }

    /**
     * Queues a silent system task that runs at once and then every PRODUCT_ALIVE_UPDATE_RATE
     * seconds. Each run opens a connection through the updater configuration and lets the
     * integration for the configured database type write the product-alive update.
     */
    private void updateProductAlivePeriodically() {
        final String nameCheckAvailable = Lang.get("services.externaldatabase.update.product.alive.periodically.task");
        final Schedule scheduleCheckAvailable = Schedule.createPeriodical(SCHEDULED_TASK_PRODUCT_ALIVE_UPDATE_UUID, nameCheckAvailable,
                ScheduleConstants.EveryType.SECOND, PRODUCT_ALIVE_UPDATE_RATE, null).beSilent().runNow();
        taskExecutorService.queueUnique(nameCheckAvailable, BasicAccountInfo.createSystem(), scheduleCheckAvailable, (TaskClosure) factory -> {
            try {
                RebootStateHolder state = rebootService.getRebootState();
                // Nothing is written while the reboot service reports REBOOTING; the next run
                // checks the state again.
                if (RebootStateHolder.STATE.REBOOTING.equals(state.getState())) {
                    return;
                }
                DatabaseSettings settings = externalDatabaseService.getCurrentDatabaseSettings();
                DatabaseTypeServiceIntegration integration =
                        integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(settings.getType());
                // Always uses tenant "0" as master, whatever tenant caused the scheduling.
                DatabaseConfiguration dc = databaseManagementService.getConfigurationFor("0", true);
                databaseManagementService.runCustomUpdate(dc, null, "config/updater.hibernate.cfg.xml", connection -> {
                    // Auto-commit is turned on so each statement the integration runs is committed
                    // without an explicit commit.
                    connection.setAutoCommit(true);
                    integration.updateProductAlive(connection);
                });
            } catch (Throwable t) {
                // Errors are reported and swallowed, so the closure never throws to the task
                // executor.
                alerter.error(t);
            }
        });
    }

    private void setupPeriodicDatabaseCapabilityCheck() {
        // Each setup method catches its own throwables, so a failure in the size setup does not
        // stop the performance setup.
        setupPeriodicDatabaseSizeCapabilityCheck();
        setupPeriodicDatabasePerformanceCapabilityCheck();
    }

    /**
     * Removes the task and stops when an external database is in use or the size alarm already
     * exists. Returns if a task with the fixed id is already scheduled. Otherwise it queues a
     * daily task whose reference time is the stored last-check time, or null if none was saved.
     */
    private void setupPeriodicDatabaseSizeCapabilityCheck() {
        try {
            boolean skipNotification = externalDatabaseService.isExternalDatabaseUsed() || alerter.exist(DatabaseSizeOverLimitEvent.class);
            if (skipNotification) {
                removePeriodicDatabaseSizeCapabilityCheck();
                return;
            }
            Schedule existingSchedule = taskExecutorService.getTaskSchedule(SCHEDULED_TASK_DATABASE_SIZE_CAPABILITY_CHECK_UUID);
            if (existingSchedule != null) {
                return;
            }
            String taskName = Lang.get("services.externaldatabase.task.check.database.size.periodically");
            String lastCheckDate = settingsService.getValue("system.database.size.capability.checked");
            // The stored value is written with now.toString() in the finally block below, so
            // DateTime.parse reads back the same ISO format.
            DateTime referenceTime = (lastCheckDate != null) ? DateTime.parse(lastCheckDate) : null;
            Schedule scheduleCheck = Schedule.createPeriodical(SCHEDULED_TASK_DATABASE_SIZE_CAPABILITY_CHECK_UUID, taskName,
                    ScheduleConstants.EveryType.DAY, DATABASE_SIZE_CAPABILITY_CHECK_RATE, referenceTime).beSilent().runNow();
            taskExecutorService.queueUnique(taskName, BasicAccountInfo.createSystem(), scheduleCheck, (TaskClosure) factory -> {
                try {
                    // Checked again on every run because the alarm can appear after scheduling;
                    // once it exists the task removes itself instead of raising it again.
                    boolean notifiedAlready = alerter.exist(DatabaseSizeOverLimitEvent.class);
                    if (notifiedAlready) {
                        removePeriodicDatabaseSizeCapabilityCheck();
                    } else {
                        runPeriodicDatabaseSizeCapabilityCheck();
                    }
                } catch (Exception e) {
                    alerter.error(e);
                } finally {
                    // The check time is recorded even when the check failed or the task has just
                    // removed itself.
                    try {
                        DateTime now = DatetimeUtils.getCurrentDatetime();
                        settingsService.setValue("system.database.size.capability.checked", now.toString());
                    } catch (Exception e) {
                        alerter.error(e);
                    }
                }
            });
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private void runPeriodicDatabaseSizeCapabilityCheck() {
        // Example: a file of 2147483649 bytes raises the warning, while a file of exactly the
        // limit does not.
        if (getDatabaseSize() > DATABASE_SIZE_LIMIT) {
            alerter.alarmWarning(EventConstants.SOURCE.EXTERNAL_DATABASE, new DatabaseSizeOverLimitEvent());
        }
    }

    private void removePeriodicDatabaseSizeCapabilityCheck() {
        taskExecutorService.removeTask(SCHEDULED_TASK_DATABASE_SIZE_CAPABILITY_CHECK_UUID);
    }

    /**
     * Works like the size setup, with its own alarm type, task id and settings key.
     */
    private void setupPeriodicDatabasePerformanceCapabilityCheck() {
        try {
            boolean skipNotification = externalDatabaseService.isExternalDatabaseUsed() || alerter.exist(DatabaseLoadOverLimitEvent.class);
            if (skipNotification) {
                removePeriodicDatabasePerformanceCapabilityCheck();
                return;
            }
            Schedule existingSchedule = taskExecutorService.getTaskSchedule(SCHEDULED_TASK_DATABASE_PERFORMANCE_CAPABILITY_CHECK_UUID);
            if (existingSchedule != null) {
                return;
            }
            String taskName = Lang.get("services.externaldatabase.task.check.database.performance.periodically");
            String lastCheckDate = settingsService.getValue("system.database.performance.capability.checked");
            DateTime referenceTime = (lastCheckDate != null) ? DateTime.parse(lastCheckDate) : null;
            Schedule scheduleCheck = Schedule.createPeriodical(SCHEDULED_TASK_DATABASE_PERFORMANCE_CAPABILITY_CHECK_UUID, taskName,
                    ScheduleConstants.EveryType.DAY, DATABASE_PERFORMANCE_CAPABILITY_CHECK_RATE, referenceTime).beSilent().runNow();
            taskExecutorService.queueUnique(taskName, BasicAccountInfo.createSystem(), scheduleCheck, (TaskClosure) factory -> {
                try {
                    // Rechecked on each run so the load warning is raised at most once before the
                    // task removes itself.
                    boolean notifiedAlready = alerter.exist(DatabaseLoadOverLimitEvent.class);
                    if (notifiedAlready) {
                        removePeriodicDatabasePerformanceCapabilityCheck();
                    } else {
                        runPeriodicDatabasePerformanceCapabilityCheck();
                    }
                } catch (Exception e) {
                    alerter.error(e);
                } finally {
                    try {
                        DateTime now = DatetimeUtils.getCurrentDatetime();
                        // Recorded in the finally block, so a failed check still counts as a run
                        // for the next reference time.
                        settingsService.setValue("system.database.performance.capability.checked", now.toString());
                    } catch (Exception e) {
                        alerter.error(e);
                    }
                }
            });
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private void runPeriodicDatabasePerformanceCapabilityCheck() {
        int totalUsedWorkloads = licensingService.getResourceUsageSummary(null).getTotalUsedWorkloads();
        // Example: 101 used workloads raises the warning; 100 does not.
        if (totalUsedWorkloads > INTERNAL_DATABASE_PROTECTED_WORKLOADS_LIMIT) {
            alerter.alarmWarning(EventConstants.SOURCE.EXTERNAL_DATABASE, new DatabaseLoadOverLimitEvent());
        }
    }

    private void removePeriodicDatabasePerformanceCapabilityCheck() {
        taskExecutorService.removeTask(SCHEDULED_TASK_DATABASE_PERFORMANCE_CAPABILITY_CHECK_UUID);
    }

    private long getDatabaseSize() {
        // Measures only the master tenant's H2 file; a missing file counts as 0 bytes, which never
        // exceeds the limit.
        DatabaseConfiguration dc = databaseManagementService.getConfigurationFor("0", true);
        File masterDb = dc.getH2DatabaseFile();
        return masterDb.exists() ? masterDb.length() : 0L;
    }
}
