/*
 * Connects maintenance work to the tenant lifecycle and exposes export, import, password reset,
 * database dump import and shutdown as thin delegations to operation beans. When a local master
 * tenant is enabled, it queues three silent periodic tasks through TaskExecutorService: a database
 * backup bounded by start and end times, a free space check that honours a dismissed error239
 * alarm, and a JVM memory check. At master tenant startup the after-enable hook exits leftover
 * maintenance mode and starts the MaintenanceWatchdog, which the pre-destroy hook shuts down. Task
 * failures of type MaintenanceServiceException are logged through the AlerterMain alerter instead
 * of being rethrown.
 */
package com.company.product.services.util.maintenance.core;

import com.company.product.api.services.externaldatabase.ExternalDatabaseManagementException;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.call.CreateExportBundleRequest;
import com.company.product.services.util.maintenance.core.call.EstimateExportBundleResponse;
import com.company.product.services.util.maintenance.core.model.ExportState;
import com.company.product.services.util.maintenance.core.model.ImportState;
import com.company.product.services.util.maintenance.core.operations.BackupDatabaseOperation;
import com.company.product.services.util.maintenance.core.operations.CheckApplicationHasEnoughFreeSpaceOperation;
import com.company.product.services.util.maintenance.core.operations.CheckApplicationHasEnoughMemoryOperation;
import com.company.product.services.util.maintenance.core.operations.ExportOperation;
import com.company.product.services.util.maintenance.core.operations.ForgetAllPasswordsOperation;
import com.company.product.services.util.maintenance.core.operations.ImportDatabaseDumpOperation;
import com.company.product.services.util.maintenance.core.operations.ImportOperation;
import com.company.product.services.util.maintenance.core.operations.InitiateProductShutdownOperation;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.task.TaskExecutorService;

import jakarta.annotation.PreDestroy;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class MaintenanceService extends Throwable implements TenantLifecycleAware {

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private ExportOperation exportOperation;

    @Autowired
    private ImportOperation importOperation;

    @Autowired
    private ImportDatabaseDumpOperation importDatabaseDumpOperation;

    @Autowired
    private StorageFolderService storageFolderService;

    @Autowired
    private ForgetAllPasswordsOperation forgetAllPasswordsOperation;

    @Autowired
    private CheckApplicationHasEnoughMemoryOperation checkApplicationHasEnoughMemoryOperation;

    @Autowired
    private CheckApplicationHasEnoughFreeSpaceOperation checkApplicationHasEnoughFreeSpaceOperation;

    @Autowired
    private BackupDatabaseOperation backupDatabaseOperation;

    /**
     * Started in tenantAfterEnable at master startup and shut down in destroyMe.
     */
    @Autowired
    protected MaintenanceWatchdog maintenanceWatchdog;

    @Autowired
    protected InitiateProductShutdownOperation initiateProductShutdownOperation;

    /**
     * Receives the MaintenanceServiceException of each scheduled task below, so a failed run is
     * logged instead of escaping the task.
     */
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Passed to createPeriodical beside EveryType.HOUR for all three schedules, not only the
     * memory check, so changing it alters the backup and free space tasks too.
     */
    private static final int MEMORY_CHECK_INIT_DELAY = 1;

    /**
     * Runs when the container destroys this bean; it hands the watchdog itself, a null and a
     * localized stop reason key to shutdown.
     */
    @PreDestroy
    public void destroyMe() {
        maintenanceWatchdog.shutdown(maintenanceWatchdog, null,
                Lang.toKey("services.maintenance.stop.reason"));
    }

    /**
     * Acts only for the master tenant during startup. The static exit check runs only when a
     * maintenance mode config is present, and always before the watchdog starts. The watchdog is
     * started whether or not a config exists.
     */
    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        if (request.isMasterTenant() && request.isStartup()) {
            if (UserdataSettingsServiceImpl.getMaintenanceModeConfig() != null) {
                alerter.info("Check and exit maintenance mode after product startup.");
                MaintenanceWatchdog.checkAndExitMaintenanceModeDuringStartup();
            }
            maintenanceWatchdog.start();
        }
    }

    /**
     * Remote tenants return at once, so neither the folder nor any task is set up for them.
     * Non-master tenants pass the remote check but do nothing further.
     */
    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        if (MultitenancyInfoService.isRemoteTenant(request.getTid())) {
            return;
        }

        if (request.isMasterTenant() && request.isStartup()) {
            // Registered only at startup, whereas the three tasks below are queued on every enable
            // of a local master tenant, each under its localized name as the first queueUnique
            // argument.
            storageFolderService.register("backup-data", true, true);
        }

        if (request.isMasterTenant()) {
            // create task to periodically back up the database within the configured time window
            final String backupDatabaseName =
                    Lang.get("services.maintenance.database.task.name");
            // Only this schedule sets start and end times, taken from CommonConstants
            // DATABASE_BACKUP_TIME_START and DATABASE_BACKUP_TIME_END.
            final Schedule backupDatabaseSchedule =
                    Schedule.createPeriodical(UUID.randomUUID(), backupDatabaseName, ScheduleConstants.EveryType.HOUR, MEMORY_CHECK_INIT_DELAY, null)
                            .setStartTime(CommonConstants.DATABASE_BACKUP_TIME_START)
                            .setEndTime(CommonConstants.DATABASE_BACKUP_TIME_END)
                            .beSilent();
            taskExecutorService.queueUnique(
                    backupDatabaseName,
                    BasicAccountInfo.createMasterSystem(),
                    backupDatabaseSchedule,
                    factory -> {
                        // The factory argument is unused, and only MaintenanceServiceException is
                        // caught, so other exceptions leave the lambda.
                        try {
                            backupDatabaseOperation.run();
                        } catch (MaintenanceServiceException e) {
                            alerter.error(e);
                        }
                    });

            // create task to periodically check free space and raise alarm "error239";
            // a dismissed alarm is re-checked only after 24 hours
            final String checkFreeSpaceName =
                    Lang.get("services.maintenance.check.free.space.task.name");
            // Only this schedule calls runNow; the backup and memory schedules do not.
            final Schedule checkFreeSpaceSchedule =
                    Schedule.createPeriodical(UUID.randomUUID(), checkFreeSpaceName, ScheduleConstants.EveryType.HOUR, MEMORY_CHECK_INIT_DELAY, null)
                            .runNow()
                            .beSilent();
            taskExecutorService.queueUnique(
                    checkFreeSpaceName,
                    BasicAccountInfo.createMasterSystem(),
                    checkFreeSpaceSchedule,
                    factory -> {
                        try {
                            final Event event = checkApplicationHasEnoughFreeSpaceOperation.queryLatestEventError239();
                            // A missing alarm, or one that is not dismissed, leads straight to the
                            // check. Only a dismissed alarm is age-tested, and the info line is
                            // logged on every such run, even when the check is skipped.
                            if (event != null && event.getDismissed()) {
                                final long start = event.getUpdated().getMillis();
                                final long end = System.currentTimeMillis();
                                // toHours truncates, so an alarm dismissed 23 h 59 min ago gives
                                // 23 and skips the check, while one dismissed 30 h ago gives 30
                                // and runs it. The age is measured from the event's updated time.
                                final long timeSpentHours = TimeUnit.MILLISECONDS.toHours(end - start);
                                alerter.info("Found the alarm \"error239\" that was dismissed " + timeSpentHours + " hours ago.");
                                if (timeSpentHours >= 24) {
                                    checkApplicationHasEnoughFreeSpaceOperation.run();
                                }
                            } else {
                                checkApplicationHasEnoughFreeSpaceOperation.run();
                            }
                        } catch (MaintenanceServiceException e) {
                            alerter.error(e);
                        }
                    });

            // create task to periodically check jvm memory
            final String checkFreeMemoryName =
                    Lang.get("services.maintenance.check.jvm.memory");
            // The memory schedule has neither a time window nor runNow, only the shared hourly
            // settings and beSilent.
            final Schedule checkFreeMemorySchedule =
                    Schedule.createPeriodical(UUID.randomUUID(), checkFreeMemoryName, ScheduleConstants.EveryType.HOUR, MEMORY_CHECK_INIT_DELAY, null)
                            .beSilent();
            taskExecutorService.queueUnique(
                    checkFreeMemoryName,
                    BasicAccountInfo.createMasterSystem(),
                    checkFreeMemorySchedule,
                    factory -> {
                        try {
                            checkApplicationHasEnoughMemoryOperation.run();
                        } catch (MaintenanceServiceException e) {
                            alerter.error(e);
                        }
                    });
        }
    }

    /**
     * From here on, each public method forwards straight to one operation bean and adds no checks,
     * locking or state of its own.
     */
    public ExportState getExportState() {
        return exportOperation.getExportState();
    }

    public EstimateExportBundleResponse estimateExportBundle() throws MaintenanceServiceException {
        return exportOperation.estimateExportBundle();
    }

    public File createExportBundle(CreateExportBundleRequest request) throws MaintenanceServiceException {
        return exportOperation.createExportBundle(request);
    }

    /**
     * Dismissing an export deletes the bundle through deleteExportBundle.
     */
    public void dismissExport() throws MaintenanceServiceException {
        exportOperation.deleteExportBundle();
    }

    public File getExportBundle() throws MaintenanceServiceException {
        return exportOperation.getExportBundle();
    }

    /**
     * Unlike createExportBundle, runExport declares no checked exception.
     */
    public File runExport(CreateExportBundleRequest request) {
        return exportOperation.runExport(request);
    }

    public ImportState getImportState() {
        return importOperation.getImportState();
    }

    /**
     * Fails with ExternalDatabaseManagementException rather than MaintenanceServiceException, so
     * callers need a separate catch.
     */
    public void importDatabaseFromDump(File rootFolder) throws ExternalDatabaseManagementException {
        importDatabaseDumpOperation.run(rootFolder);
    }

    /**
     * The original file name is passed along with the file, and the returned File comes from the
     * import operation.
     */
    public File attachToImport(final File file, final String originalName) {
        return importOperation.attachToImport(file, originalName);
    }

    /**
     * All three arguments go unchanged to importOperation.startImport.
     */
    public void startImport(boolean isMigration, boolean resetCustomState, Long protectionPasswordId)
            throws MaintenanceServiceException {
        importOperation.startImport(isMigration, resetCustomState, protectionPasswordId);
    }

    public void dismissImport() throws MaintenanceServiceException {
        importOperation.dismissImport();
    }

    public void forgetAllPasswords() throws MaintenanceServiceException {
        forgetAllPasswordsOperation.run();
    }

    public boolean isExportBundleEncrypted(File targetFile) {
        return importOperation.isExportBundleEncrypted(targetFile);
    }

    /**
     * Takes the same protection password id that startImport accepts.
     */
    public boolean isMatchedPassword(Long protectionPasswordId) throws MaintenanceServiceException {
        return importOperation.isMatchedPassword(protectionPasswordId);
    }

    /**
     * Delegates shutdown to InitiateProductShutdownOperation and surfaces its
     * MaintenanceServiceException.
     */
    public void initiateProductShutdown() throws MaintenanceServiceException {
        initiateProductShutdownOperation.run();
    }
}
