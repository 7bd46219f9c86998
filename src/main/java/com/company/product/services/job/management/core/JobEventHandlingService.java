/*
 * Keeps jobs consistent with tenant lifecycle callbacks and with license, bundle-import and
 * new-disk events. When the master tenant is enabled, it queues two silent periodic tasks as the
 * master system: one kills expired executions every 6 hours and one runs a watchdog every 10
 * minutes. On startup it also hands this instance to the alerter's listener registration. For
 * normal tenants, a queued startup task cleans up, authorizes and requeues runs, then updates
 * savepoints. Event handlers change job options inside a RunAsClosure bound to the tenant id. A
 * stored pending flag links license changes to the later raising of the
 * malware-detection-switched-off alarm.
 */
package com.company.product.services.job.management.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.events.VmNewDiskAddedAlarm;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.exceptions.JobExecutionServiceException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.events.MalwareDetectionSwitchedOffAlarm;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.storagesnapshot.call.GetSupportedStorageSnapshotResponse;
import com.company.product.services.storagesnapshot.integration.StorageSnapshotServiceIntegration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.maintenance.core.events.BundleImportFinishedEvent;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.services.util.version.VersionService;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Service for handling event specific things for the job.
 */
@Service
public class JobEventHandlingService implements TenantLifecycleAware
{
    @Autowired
    private TaskExecutorService taskExecutorService;

    /**
     * This alerter, selected by the "AlerterJobs" qualifier, receives every caught Throwable in
     * this class and also raises and dismisses the malware alarm.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private JobExecutionService jobExecutionService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    private JobService jobService;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private SavepointService savepointService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    /**
     * Listener registration happens only when the master tenant starts up. The removal schedule is
     * queued on any master-tenant enable, through queueUnique under a fixed localized name.
     */
    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception
    {
        if (request.isStartup() && request.isMasterTenant()) {
            alerter.addListenersForInstance(this);
        }

        if (request.isMasterTenant()) {
            scheduleJobExecutionRemoval();
        }
    }

    @Override
    public void tenantAfterEnable(final TenantLifecycleRequest request)
    {
        if (request.isNormalTenant()) {
            // The startup work runs later in a queued task with null account info;
            // handleTenantAfterStartup switches to the tenant's system identity itself.
            taskExecutorService.queue(Lang.get("services.job.task.startup"), null, (context) -> handleTenantAfterStartup(request));
        }

        if (request.isMasterTenant()) {
            String watchdogTaskName = Lang.get("services.job.watchdog.task.name");
            // The watchdog gets a fresh random UUID on each enable, fires every 10 minutes and is
            // marked silent with beSilent.
            Schedule watchdogSchedule = Schedule.createPeriodical(UUID.randomUUID(), watchdogTaskName, ScheduleConstants.EveryType.MINUTE, 10, null).beSilent();
            taskExecutorService.queueUnique(watchdogTaskName, BasicAccountInfo.createMasterSystem(), watchdogSchedule, (TaskClosure) (taskContext) -> jobExecutionService.runPeriodicWatchdog());
        }
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception
    {
        new RunAsClosure()
        {
            @Override
            public <T> T execute() throws JobExecutionServiceException
            {
                // The flag is true on an ordinary disable and false when the disable comes from a
                // product update. The call runs under the tenant's identity.
                jobExecutionService.handleTenantDisable(!request.isProductUpdate());
                return null;
            }
        }.runAsNoException(request.getTid());
    }

    @Override
    public void tenantRemove(TenantRemoveLifecycleRequest request)
    {
        // Only destroy requests lead to any work; other remove requests return without touching
        // jobs.
        removeAllTenantData(request);
    }

    @EventListener
    void onNewLicenseInstalled(NewLicenseInstalledEvent event)
    {
        // In MT mode skip updating the jobs for the master tenant
        if (MultitenancyInfoService.isMultitenancyModeEnabled())
        {
            if (MultitenancyInfoService.isMasterTenant(event.getTenantIdentifier())) {
                return;
            }
        }
        // Reached for every tenant when multitenancy mode is off, and for non-master tenants when
        // it is on.
        applyLicenseAttributes(event.getTenantIdentifier());
    }


    /**
     * When a bundle import resets the custom state, cleans up the job custom states and legacy retention options
     * and updates the savepoints for every enabled local tenant.
     *
     * @param event the bundle import event
     */
    @EventListener
    private void onBundleImportFinish(BundleImportFinishedEvent event)
    {
        // A bundle import that does not reset the custom state leaves jobs and savepoints
        // untouched.
        if (!event.isResetCustomState()) {
            return;
        }

        try {
            // Each tenant runs without exception: a failure of one tenant is only logged, and the
            // loop goes on with the later tenants.
            Map<String, TenantInfo> enabledTenants = multitenancyInfoService.getEnabledLocalTenants();
            for (String tid : enabledTenants.keySet())
            {
                new RunAsClosure()
                {
                    @Override
                    public <T> T execute() throws Exception
                    {
                        jobService.cleanupCustomStatesForAllJobs();
                        jobService.cleanupLegacyRetentionOptions();
                        savepointService.updateAfterProductUpgradeOrImportFinish();
                        return null;
                    }
                }.runAsNoException(tid);
            }
        } catch (Throwable t) {
            // Catches failures outside the per-tenant closures, such as reading the enabled tenant
            // map; the whole event is then only logged.
            alerter.error(t);
        }
    }

    @EventListener
    private void onVmNewDiskAddedAlarm(VmNewDiskAddedAlarm event)
    {
        try {
            // Any Throwable from the check is logged through the alerter and not rethrown to the
            // event caller.
            checkEnabledStorageSnapshotJob(event.getJobInfo().getJobId());
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Checks if the job enables storage snapshot option is still supported and updates the job to non supported
     * if it is no longer supported.
     *
     * @param jobId the job to check
     */
    private void checkEnabledStorageSnapshotJob(Long jobId) {
        // The job is loaded again by id from the event's job info. Jobs whose mode is NONE return
        // before any integration call or save. Otherwise the integration registered for the job's
        // hypervisor type decides whether the mode stays. For example, a job in a non-NONE mode
        // whose response reports unsupported is switched to NONE and saved.
        Job job = gr.get(Job.class, jobId);

        JobOptions jobOptions = job.getJobOptions();
        JobOptions.BACKUP_FROM_STORAGE_SNAPSHOT_MODE backupFromStorageSnapshotMode = job.getJobOptions().getBackupFromStorageSnapshotMode();
        if (JobOptions.BACKUP_FROM_STORAGE_SNAPSHOT_MODE.NONE.equals(backupFromStorageSnapshotMode)) {
            return;
        }

        StorageSnapshotServiceIntegration integration =
            integrationLocatorService.getIntegrations(StorageSnapshotServiceIntegration.class).get(job.getHvType());

        GetSupportedStorageSnapshotResponse response = integration.getSupportedStorageSnapshot(job, null);
        if (! response.isSupported()) {
            jobOptions.setBackupFromStorageSnapshotMode(JobOptions.BACKUP_FROM_STORAGE_SNAPSHOT_MODE.NONE);
        }

        // Reached for every job whose mode was not NONE, so the options are saved even when the
        // mode stayed supported.
        gr.save(jobOptions);
    }

    /**
     * Runs killExpiredJobExecutions as the master system every 6 hours, under a localized name
     * that also serves as the unique task key.
     */
    private void scheduleJobExecutionRemoval()
    {
        String name = Lang.get("services.job.execution.task.name");
        taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(), Schedule.createPeriodical(UUID.randomUUID(), name, ScheduleConstants.EveryType.HOUR, 6, null).beSilent(), (TaskClosure)(taskContext) -> jobExecutionService.killExpiredJobExecutions());
    }

    /**
     * For a destroy request, runs as the removed tenant's system account and calls
     * destroyJobTargetVms once for each job stored for that tenant.
     */
    private void removeAllTenantData(TenantRemoveLifecycleRequest request)
    {
        if (request.isDestroy()) {
            new RunAsClosure()
            {
                @Override
                public <T> T execute() throws Exception
                {
                    List<Job> jobs = gr.getAll(Job.class);
                    for (Job job : jobs)
                    {
                        jobService.destroyJobTargetVms(job);
                    }
                    return null;
                }
            }.runAsSystemNoException(request.getTid());
        }
    }

    /**
     * The order matters: orphan cleanup comes first, then optional reactivation of disabled jobs,
     * authorization, resuming realtime replication, queuing scheduled and triggered runs,
     * savepoint updates, and last the legacy retention cleanup. Most steps catch and log their own
     * Throwable so later steps still run. authorizeRuns and resumeRealtimeReplicationJobs are not
     * wrapped, so an exception from them ends the closure before any later step.
     */
    private void handleTenantAfterStartup(final TenantLifecycleRequest request)
    {
        new RunAsClosure()
        {
            @Override
            public <T> T execute() throws Exception
            {
                try {
                    jobExecutionService.cleanupOrphans();
                } catch (Throwable t) {
                    alerter.error(t);
                }

                MultitenancyConstants.STATE_CHANGE_REASON reason = request.getReason();
                // Disabled jobs are reactivated only for the IMPORT, MANUAL, SWITCH and
                // MAINTENANCE reasons. Any other reason, or a null one, skips reactivation because
                // equals is called on the constant.
                if (MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason) || MultitenancyConstants.STATE_CHANGE_REASON.MANUAL.equals(reason)
                    || MultitenancyConstants.STATE_CHANGE_REASON.SWITCH.equals(reason) || MultitenancyConstants.STATE_CHANGE_REASON.MAINTENANCE.equals(reason)) {
                    try {
                        jobExecutionService.activateDisabledJobs();
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                }

                jobExecutionService.authorizeRuns();
                jobExecutionService.resumeRealtimeReplicationJobs();

                try {
                    jobExecutionService.queueScheduled();
                } catch (Throwable t) {
                    alerter.error(t);
                }

                try {
                    jobExecutionService.queueTriggered();
                } catch (Throwable t) {
                    alerter.error(t);
                }

                try {
                    boolean productUpdated = VersionService.isProductUpdated();
                    // Logs whether the product was updated, together with the previous version and
                    // the current short version, before it chooses the savepoint path.
                    alerter.l7info("services.call.home.event.product.update.info", productUpdated, VersionService.getPreviousProductVersion(), VersionService.getProductVersion().getShortVersion());

                    // Only a startup after a product update runs the full savepoint update and the
                    // Azure page blob alarm check. A startup without an update, or any non-startup
                    // enable, only updates the default retention approach.
                    if (request.isStartup()) {
                        if (productUpdated) {
                            savepointService.updateAfterProductUpgradeOrImportFinish();
                            jobService.fireJobHasAzurePageBlobRepositoryAlarmIfNeeded();
                        } else {
                            savepointService.updateJobDefaultRetentionApproach();
                        }
                    } else {
                        savepointService.updateJobDefaultRetentionApproach();
                    }
                } catch (Throwable t) {
                    alerter.error(t);
                }

                jobService.cleanupLegacyRetentionOptions();

                return null;
            }
        }.runAsSystemNoException(request.getTid());
    }

    /**
     * Runs as the tenant's system account. Each license property is queried with false as the
     * default, and each job option tied to a missing property is reset to its off value.
     */
    private void applyLicenseAttributes(String tid)
    {
        new RunAsClosure()
        {
            @Override
            public <T> T execute() throws Exception
            {
                boolean canSkipSwap = licensingService.canDo(LicensingConstants.PROPERTY.SYS_CAN_SKIP_SWAP, false);
                boolean canSkipUnusedBlocks = licensingService.canDo(LicensingConstants.PROPERTY.SYS_CAN_SKIP_UNUSED_BLOCKS, false);
                licensingService.canDo(LicensingConstants.PROPERTY.SYS_CAN_SKIP_UNALLOCATED_SPACE, false);
                boolean canUseEncryption = licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_ENCRYPTION, false);
                boolean canUseCompression = licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_COMPRESSION, false);
                boolean canUsePrePostScripts = licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_PRE_POST_ACTIONS, false);
                boolean canUseFlashBootVv = licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_FLASH_VM_BOOT_VERIFICATION, false);
                boolean canUseMalwareDetection = licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_MALWARE_DETECTION, false);
                boolean canUseFileIndexing = licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_FILE_INDEXING, false);
                boolean canUseBackupEncryption = licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_BACKUP_ENCRYPTION, false);

                // True when at least one checked property is not licensed. For example, if only
                // JOB_USE_FILE_INDEXING is missing, every job still gets logged and saved, but
                // only file indexing is turned off.
                boolean updateJobs = !canUseEncryption
                    || !canUseCompression
                    || !canUsePrePostScripts
                    || !canUseFlashBootVv
                    || !canSkipSwap
                    || !canSkipUnusedBlocks
                    || !canUseMalwareDetection
                    || !canUseFileIndexing
                    || !canUseBackupEncryption;

                // Tracks whether a scan server assignment was removed from any job
                boolean scanServerCleared = false;

                // Avoid extra reads if there is no modification to be made.
                if (updateJobs)
                {
                    List<Job> allJobs = gr.getAll(Job.class);
                    // Every job is logged and saved, even one whose options already hold the
                    // restricted values.
                    for (Job job : allJobs)
                    {
                        JobOptions jobOptions = job.getJobOptions();
                        if (!canUseEncryption) {
                            jobOptions.setEncryptionMode(JobOptions.ENCRYPTION_MODE.NONE);
                        }

                        if (!canUseCompression) {
                            jobOptions.setNetworkAccelerationMode(JobOptions.NETWORK_ACCELERATION_MODE.NONE);
                        }

                        if (!canUsePrePostScripts) {
                            jobOptions.setPreScriptExecutionMode(JobOptions.SCRIPT_EXECUTION_MODE.NEVER);
                            jobOptions.setPostScriptExecutionMode(JobOptions.SCRIPT_EXECUTION_MODE.NEVER);
                        }

                        if (!canUseFlashBootVv) {
                            // Only FLASH_BOOT jobs lose their verification type; other job types
                            // keep it.
                            if (job.getType().equals(Job.TYPE.FLASH_BOOT)) jobOptions.setVmVerificationType(JobOptions.VM_VERIFICATION_TYPE.NONE);
                        }
                        if (!canSkipUnusedBlocks)
                        {
                            jobOptions.setSkipUnusedBlocks(JobOptions.SKIP_UNUSED_BLOCKS.DISABLED);
                        }
                        if (!canSkipSwap)
                        {
                            jobOptions.setSkipSwapFilesPartitions(JobOptions.SKIP_SWAP_FILES_PARTITIONS.DISABLED);
                        }

                        if (!canUseMalwareDetection)
                        {
                            // The flag is OR-accumulated over all jobs. For example, with three
                            // jobs where only the second has a scan server id, the result is true.
                            scanServerCleared |= jobOptions.getScanServerId() != null;
                            jobOptions.setScanServerId(null);
                        }

                        if (!canUseFileIndexing) {
                            jobOptions.setFileIndexing(false);
                        }

                        if (!canUseBackupEncryption) {
                            jobOptions.setBackupEncryptionMode(JobOptions.BACKUP_ENCRYPTION.NONE);
                        }

                        alerter.l7info(Options.prefixedBy(job), "services.job.resetting.license");
                        gr.save(jobOptions);
                    }
                }

                // Runs even when no job was updated. In that case scanServerCleared stays false
                // and canUseMalwareDetection is true.
                updateMalwareDetectionNotification(canUseMalwareDetection, scanServerCleared);

                return null;
            }
        }.runAsSystemNoException(tid);
    }

    /**
     * When malware detection is not licensed, existing alarms of this type are dismissed, and the
     * pending setting is set to "true" if a scan server was cleared or an alarm was still showing.
     * When it is licensed and the setting is pending, a warning alarm is raised under the
     * LICENSING source. Any Throwable is only logged.
     */
    private void updateMalwareDetectionNotification(boolean canUseMalwareDetection, boolean scanServerCleared)
    {
        try {
            if (!canUseMalwareDetection)
            {
                // Read before the dismissal, which would otherwise hide whether a notice was
                // showing.
                boolean noticeShown = alerter.existNotDismissed(MalwareDetectionSwitchedOffAlarm.class);
                alerter.dismissAlarmsWithName(MalwareDetectionSwitchedOffAlarm.class);

                if (scanServerCleared || noticeShown)
                {
                    settingsService.setValue("system.licensing.lic23.pending", Boolean.TRUE.toString());
                }
            } else {
                // check the pending notification flag and raise the alarm if needed
                boolean lockNotificationEnabled = settingsService.getBooleanValue("system.licensing.lic23.pending", false);
                if (lockNotificationEnabled)
                {
                    alerter.alarmWarning(EventConstants.SOURCE.LICENSING, new MalwareDetectionSwitchedOffAlarm());
                    // The pending setting is cleared only when an undismissed alarm is found after
                    // raising. Otherwise it stays "true" and the raise is tried again on the next
                    // license event.
                    if (alerter.existNotDismissed(MalwareDetectionSwitchedOffAlarm.class))
                    {
                        settingsService.setValue("system.licensing.lic23.pending", Boolean.FALSE.toString());
                    }
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

}
