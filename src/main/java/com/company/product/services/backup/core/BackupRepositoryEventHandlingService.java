/*
 * Keeps backup repositories in step with tenant lifecycle, licensing, credential, lock and
 * system-restore events, and runs periodic background jobs over them. When the master tenant is
 * enabled, it sets up periodic discovery, a one-minute watchdog that reattaches repositories
 * detached for maintenance, and a six-hourly purge of old maintenance executions. After any tenant
 * is enabled, a queued task clears leftover state, resumes interrupted operations, reattaches
 * repositories that the matching disable detached, and reloads schedules. The masterReattach
 * future is the one piece of shared state: the master's after-enable step replaces it and the
 * queued task completes it, so awaitMasterRepositoryReattach can hold callers until reattach is
 * done.
 */
package com.company.product.services.backup.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.hypervisors.aws.discovery.core.event.AwsDiscoveryItemCredentialChangedEvent;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.backup.core.call.AttachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DetachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DiscoverAllBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.call.ResumeBackupObjectVerificationRequest;
import com.company.product.services.backup.core.call.ResumeMaintenanceRequest;
import com.company.product.services.backup.core.event.BackupRepositoryRemovedEvent;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.discovery.BackupDiscoveryService;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObjectStateInfo;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.RepositoryServiceException;
import com.company.product.services.backup.repository.execution.RepositoryMaintenanceExecutionService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryMaintenanceInfo;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.service.AbstractPeriodicUpdateService;
import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError85;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.selfbackup.core.event.RestoreSystemFinishedEvent;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.event.ObjectUnlockedEvent;
import com.company.product.services.util.lock.model.LockMetadata;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.call.StopAllResponse;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class BackupRepositoryEventHandlingService extends AbstractPeriodicUpdateService implements TenantLifecycleAware {
    /**
     * Receives the log lines of this class and most caught errors, so a failure on one repository
     * or tenant is reported and the loop or task goes on.
     */
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;
    @Autowired
    private BackupService backupService;
    @Autowired
    private MultitenancyInfoService multitenancyInfoService;
    @Autowired
    private BackupRepositoryService repositoryService;
    @Autowired
    private BackupObjectService backupObjectService;
    @Autowired
    private BackupDiscoveryService backupDiscoveryService;
    @Autowired
    private LicensingService licensingService;
    @Autowired
    private RepositoryMaintenanceExecutionService repositoryMaintenanceExecutionService;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private OperationService operationService;
    @Autowired
    private LockService lockService;
    /**
     * Used at tenant startup only, to drop unapproved imports before any repository is resumed or
     * reattached.
     */
    @Autowired
    private RepositoryImportSessionService repositoryImportSessionService;

    /**
     * Starts out already completed, so awaitMasterRepositoryReattach returns at once before any
     * master tenant has been enabled. It is volatile because tenantAfterEnable replaces it on one
     * thread while waiters read it on others. Only the master tenant's after-enable step publishes
     * a pending future here.
     */
    private volatile CompletableFuture<Void> masterReattach = CompletableFuture.completedFuture(null);

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // The periodic tasks are set up for the master tenant only; the watchdog and the purge
        // task then loop over every enabled local tenant themselves, so one queued task serves all
        // tenants.
        if (request.isMasterTenant()) {
            setupPeriodicUpdates(Lang.get("services.backup.repo.task.periodic.updates"), "system.backup.discovery.frequency");
            setupMaintenanceWatchdog();
            scheduleRepoMaintenanceExecutionRemoval();
        }

        // Also requiring isStartup keeps a later re-enable of the master tenant from registering
        // this instance's listeners a second time.
        if (request.isStartup() && request.isMasterTenant()) {
            // listeners are registered once, for all tenants
            alerter.addListenersForInstance(this);
        }
    }

    /**
     * The startup work is queued rather than run inline, so this returns before repositories are
     * reattached; code that needs them attached waits through awaitMasterRepositoryReattach.
     */
    @Override
    public void tenantAfterEnable(final TenantLifecycleRequest request) {
        String name = Lang.get("services.backup.repo.task.start.orphans");
        // A fresh future is made for every tenant, but only the master's is published; a
        // non-master tenant's future is completed by its task and then dropped.
        CompletableFuture<Void> reattach = new CompletableFuture<>();
        if (request.isMasterTenant()) {
            // Published before queueing, so a waiter sees the pending future even if the task
            // starts and runs at once.
            masterReattach = reattach;
        }
        try {
            taskExecutorService.queue(name,
                    BasicAccountInfo.createSystem(request.getTid()),
                    factory -> {
                        try {
                            // handleTenantAfterStartup completes the future itself right after
                            // reattaching, before the slower maintenance scheduling and object
                            // resumption.
                            handleTenantAfterStartup(request, reattach);
                        } catch (Exception e) {
                            // The error is reported rather than rethrown, so the queued task
                            // itself ends normally.
                            alerter.error(e);
                        } finally {
                            // Releases waiters even when startup failed before its own complete
                            // call; completing a future that is already complete has no effect, so
                            // the normal path is unchanged.
                            reattach.complete(null);
                        }
                    });
        } catch (RuntimeException e) {
            // If queueing throws, the task will never run, so the future is completed here before
            // rethrowing; otherwise waiters would block until their timeout.
            reattach.complete(null);
            throw e;
        }
    }

    /**
     * Returns true once the latest published future is done, and false only if timeoutSeconds
     * passes first. For example, with a timeout of 30 and the master task still reattaching after
     * 30 seconds, it logs a warning and returns false. A call made before the master's
     * after-enable step reads the initial completed future and returns true immediately.
     */
    public boolean awaitMasterRepositoryReattach(long timeoutSeconds) throws InterruptedException {
        try {
            masterReattach.get(timeoutSeconds, TimeUnit.SECONDS);
            return true;
        } catch (TimeoutException e) {
            alerter.l7warn("services.backup.repo.reattach.wait.timeout", timeoutSeconds);
            return false;
        } catch (ExecutionException e) {
            // The future is only ever completed normally with null in this class, so this branch
            // just satisfies the checked exception and counts as finished.
            return true;
        }
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        // Runs the disable steps through a RunAsClosure for the request's tenant id as the system
        // account.
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                handleTenantDisable(request.getReason(), request.isBulkSystemStateChange());
                return null;
            }
        }.runAsSystemNoException(request.getTid());
    }

    @Override
    public void tenantRemove(TenantRemoveLifecycleRequest request) {
        // Only a destroying removal purges the tenant's backup data and discovery state; any other
        // removal leaves them in place.
        if (request.isDestroy()) {
            new RunAsClosure() {
                @Override
                public <T> T execute() {
                    backupService.removeAllTenantData();
                    backupDiscoveryService.handleTenantDisable();
                    return null;
                }
            }.runAsSystemNoException(request.getTid());
        }
    }

    @Override
    protected String getActionName() {
        return Lang.get("autoupdate.scheduled.inventory.auto.refresh.action.name");
    }

    /**
     * In multitenancy mode, a license installed for the master tenant changes nothing here. For
     * any other tenant, or when multitenancy mode is off, every repository of that tenant is
     * re-checked against the license.
     */
    @EventListener
    private void onNewLicenseInstalled(NewLicenseInstalledEvent event) {
        if (MultitenancyInfoService.isMultitenancyModeEnabled() &&
                MultitenancyInfoService.isMasterTenant(event.getTenantIdentifier())) {
            return;
        }
        applyLicenseAttributes(event.getTenantIdentifier());
    }

    @EventListener
    private void onBackupRepositoryRemoved(BackupRepositoryRemovedEvent event) {
        // Drops the schedules tied to the removed repository's id so no scheduled work targets it
        // afterwards.
        backupService.removeSchedules(event.getBackupRepositoryId());
    }

    /**
     * Credentials are refreshed first for the repositories linked to the changed AWS discovery
     * item, and only the repositories returned by that refresh are reattached.
     */
    @EventListener
    protected void onAwsDiscoveryItemCredentialChanged(AwsDiscoveryItemCredentialChangedEvent event) {
        alerter.l7info("services.br.credential.receive.aws.credential.change.event", event.toString());
        List<BackupRepository> refreshedBackupRepositories = repositoryService.refreshAwsBackupRepositoryCredential(
                event.getDiscoveryItemId(),
                event.getAccessKey(),
                event.getSecretKey()
        );

        reattachBackupRepositoryAfterUpdatingCredential(refreshedBackupRepositories);
    }

    /**
     * Each repository gets its own asynchronous, user-initiated attach whose errors go to alerts.
     * A BackupServiceException for one repository is reported and the loop carries on with the
     * next; an empty list does nothing.
     */
    private void reattachBackupRepositoryAfterUpdatingCredential(List<BackupRepository> processingBackupRepositories) {
        processingBackupRepositories.forEach(backupRepository -> {
            alerter.l7info("services.br.credential.reattach.after.changing", backupRepository.toString());
            AttachBackupRepositoryRequest attachRequest = new AttachBackupRepositoryRequest()
                    .setBr(backupRepository);
            attachRequest
                    .setAsync(true)
                    .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT)
                    .setInitiator(AbstractRequest.INITIATOR.USER);
            try {
                backupService.attach(attachRequest);
            } catch (BackupServiceException exception) {
                alerter.error(exception);
            }

        });
    }

    @EventListener
    private void onEventError85(EventError85 event) {
        // Self-healing starts only for autorun events and is skipped while a lock is held on the
        // repository.
        if (event.isAutorun() && !lockService.isLocked(ResourceConstants.TYPE.BACKUP_REPOSITORY, event.getBrId())) {
            BackupRepository br = gr.get(BackupRepository.class, event.getBrId());
            backupService.startSelfHealing(br);
        }
    }

    @EventListener
    private void onRestoreSystemFinished(RestoreSystemFinishedEvent event) {
        // After a system restore, every repository is discovered synchronously, ignoring locks,
        // with a full discovery that falls back to a refresh. Any Throwable is only reported, so
        // the restore event itself does not fail.
        try {
            DiscoverAllBackupRepositoryRequest request =
                    DiscoverAllBackupRepositoryRequest
                            .buildSyncIgnoreLocks()
                            .setDiscoveryType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.FULL)
                            .setDiscoveryFallbackType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.REFRESH);
            request.setInitiator(AbstractRequest.INITIATOR.USER);
            backupService.discoverAll(request);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    @EventListener
    private void onObjectUnlocked(ObjectUnlockedEvent event) {
        try {
            // Only events whose lock was deleted can restart maintenance; any failure is reported
            // instead of reaching the event sender.
            if (event.isWasDeleted()) {
                restartMaintenanceOnBackupRepositoryUnlock(event.getLockMetadata());
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    @Override
    protected void runPeriodicDiscovery() throws GenericServiceException {
        // The periodic run differs from the restore run in two ways: it can skip repositories
        // whose transporter is busy with a job (the setting defaults to false), and it clears the
        // out-of-space state when discovery succeeds.
        boolean skipOnTransporterBusyWithJob = settingsService.getBooleanValue("system.repository.skip.periodic.refresh.on.transporter.busy.with.job", false);
        DiscoverAllBackupRepositoryRequest request = DiscoverAllBackupRepositoryRequest
                .buildSyncIgnoreLocks()
                .setDiscoveryType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.FULL)
                .setDiscoveryFallbackType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.REFRESH)
                .setSkipOnTransporterBusyWithJob(skipOnTransporterBusyWithJob)
                .setClearOutOfSpaceOnSuccess(true);
        backupService.discoverAll(request);
    }

    /**
     * The watchdog schedule fires every minute, starts at once through runNow and is silent. Each
     * run is wrapped so an exception is reported and never escapes the task.
     */
    private void setupMaintenanceWatchdog() {
        String name = Lang.get("services.backup.repo.task.reattach");
        Schedule schedule = Schedule
                .createPeriodical(
                        UUID.randomUUID(),
                        name,
                        ScheduleConstants.EveryType.MINUTE,
                        1,
                        null)
                .beSilent()
                .runNow();
        taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(), schedule, factory -> {
            try {
                onMaintenanceWatchdogRun();
            } catch (Exception e) {
                alerter.error(e);
            }
        });
    }

    /**
     * Unlike the watchdog, this six-hour schedule is not marked runNow.
     */
    private void scheduleRepoMaintenanceExecutionRemoval() {
        String name = Lang.get("services.backup.repo.maintenance.execution.task.name");
        taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(),
                Schedule.createPeriodical(UUID.randomUUID(), name, ScheduleConstants.EveryType.HOUR, 6, null).beSilent(),
                factory -> {
                    Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenants();
                    for (String tid: tenants.keySet()) {
                        // Each tenant is checked again because it may have been disabled between
                        // the listing and this point in the loop.
                        if (MultitenancyInfoService.isEnabled(tid)) {
                            killExpiredRepoMaintenanceExecutions(tid);
                        }
                    }
                }
                );
    }

    /**
     * Removes maintenance executions older than the retention days set for the tenant. For
     * example, with the setting at "30" and the current time noon on some day, killAllBefore is
     * noon thirty days earlier. A missing or non-numeric setting makes parseInt throw; that is
     * reported and nothing is removed for this tenant.
     */
    private void killExpiredRepoMaintenanceExecutions(String tid) {
        new RunAsClosureNoReturn() {
            @Override
            public void execute() {
                try {
                    String daysStr = BackupRepositoryEventHandlingService.this.settingsService.getValue("system.repo.maintenance.executions.store.days");
                    int ttlDays = Integer.parseInt(daysStr);
                    DateTime killAllBefore = new DateTime().minusDays(ttlDays);
                    alerter.l7info("services.backup.repo.maintenance.execution.killing.starts",
                            killAllBefore);
                    BackupRepositoryEventHandlingService.this.repositoryMaintenanceExecutionService.removeOlderThan(killAllBefore);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }.runAsSystemNoException(tid);
    }

    /**
     * Reads every license flag once per tenant, then checks each repository against it. canDo gets
     * false as its second argument for verification and security analytics, and true for every
     * repository type.
     */
    private void applyLicenseAttributes(String tid) {
        new RunAsClosureNoReturn() {
            @Override
            public void execute() {
                boolean canVerify = licensingService.canDo(LicensingConstants.PROPERTY.SYS_CAN_VERIFY_BACKUP, false);
                boolean allowCifs = licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_CIFS, true);
                boolean allowNfs = licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_NFS, true);
                boolean allowLocal = licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_LOCAL, true);
                boolean allowAwsEbs = licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_AWS_EBS, true);
                boolean allowAwsS3 = licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_AWS_S3, true);
                boolean allowWasabi = licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_WASABI, true);
                boolean allowBackblaze = licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_BACKBLAZE, true);
                boolean allowDeduplicationAppliance = licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_DEDUPLICATION_APPLIANCE, true);
                boolean allowAzureBlob = licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_AZURE_BLOB, true);
                boolean allowS3Compatible = licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_S3_COMPATIBLE, true);
                boolean allowQuObject = licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_QUOBJECT, true);
                boolean allowFederated = licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_FEDERATED, true);
                boolean allowSecurityAnalytics = licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_SECURITY_ANALYTICS, false);

                // Each repository is first updated in its own write. Detaches and federated
                // locking are only collected there and run after all repositories have been
                // processed.
                Collection<BackupRepository> backupRepositories = gr.getAll(BackupRepository.class);
                List<BackupRepository> detachList = new ArrayList<>();
                List<BackupRepository> federatedLockList = new ArrayList<>();
                List<BackupRepository> federatedUnlockList = new ArrayList<>();
                for (BackupRepository backupRepository : backupRepositories) {
                    applyLicenseAttributesToRepository(backupRepository,
                            canVerify,
                            allowCifs,
                            allowNfs,
                            allowLocal,
                            allowAwsEbs,
                            allowAwsS3,
                            allowWasabi,
                            allowBackblaze,
                            allowDeduplicationAppliance,
                            allowAzureBlob,
                            allowS3Compatible,
                            allowQuObject,
                            allowFederated,
                            allowSecurityAnalytics,
                            detachList,
                            federatedLockList,
                            federatedUnlockList
                    );
                }
                // By this point each listed repository is already saved as unlicensed and has lost
                // its detach-schedule flags.
                if (!detachList.isEmpty()) {
                    for (BackupRepository backupRepository : detachList) {
                        detachNotLicensedRepository(backupRepository);
                    }
                }

                if (!federatedLockList.isEmpty()) {
                    for (BackupRepository backupRepository : federatedLockList) {
                        // A federated repository whose type is no longer licensed has its members
                        // locked; one whose type is licensed has its auto-locked members unlocked.
                        handleLicensedRepository(backupRepository, true);
                    }
                }

                if (!federatedUnlockList.isEmpty()) {
                    for (BackupRepository backupRepository : federatedUnlockList) {
                        handleLicensedRepository(backupRepository, false);
                    }
                }
            }
        }.runAsSystemNoException(tid);
    }

    /**
     * Works inside one write closure per repository, whose result says whether a schedule or
     * location flag was reset. The collection lists are filled as a side effect. An exception,
     * including FeatureNotSupportedException for an unknown type, is reported; because the switch
     * throws before any list is touched, such a repository adds nothing to the lists, and the
     * caller's loop goes on.
     */
    private void applyLicenseAttributesToRepository(BackupRepository backupRepository,
                                                    boolean canVerify,
                                                    boolean allowCifs,
                                                    boolean allowNfs,
                                                    boolean allowLocal,
                                                    boolean allowAwsEbs,
                                                    boolean allowAwsS3,
                                                    boolean allowWasabi,
                                                    boolean allowBackblaze,
                                                    boolean allowDeduplicationAppliance,
                                                    boolean allowAzureBlob,
                                                    boolean allowS3Compatible,
                                                    boolean allowQuObject,
                                                    boolean allowFederated,
                                                    boolean allowSecurityAnalytics,
                                                    List<BackupRepository> detachList,
                                                    List<BackupRepository> federatedLockList,
                                                    List<BackupRepository> federatedUnlockList
    ) {
        try {
            Boolean wasReset = (Boolean) gr.writeAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public Boolean execute() {
                    // All edits and list entries use repoLocal, the object returned by reattach,
                    // not the argument.
                    BackupRepository repoLocal = gr.reattach(backupRepository);
                    BackupRepositoryMaintenanceInfo maintenanceInfo = repoLocal.getMaintenanceInfo();
                    boolean updated = false;
                    boolean licensed = true;
                    // Without the verification license, both the current and the desired
                    // verification-schedule flags are cleared. updated becomes true only if one of
                    // them was set, so a repository that was already clear causes no schedule
                    // reload.
                    if (!canVerify) {
                        boolean hasSchedule = maintenanceInfo.getUseVerificationScheduleDesired() || maintenanceInfo.getUseVerificationSchedule();
                        if (hasSchedule) {
                            maintenanceInfo.setUseVerificationSchedule(false).setUseVerificationScheduleDesired(false);
                            updated = true;
                        }
                    }
                    if (!allowSecurityAnalytics) {
                        // The location counts as present if either enable flag is TRUE or either
                        // location value is non-null; null enable flags count as off.
                        boolean hasLocation = Boolean.TRUE.equals(repoLocal.getEnableLocation()) ||
                                Boolean.TRUE.equals(repoLocal.getEnableLocationDesired())
                                || repoLocal.getLocation() != null
                                || repoLocal.getLocationDesired() != null;

                        if (hasLocation) {
                            repoLocal.setEnableLocation(false);
                            repoLocal.setEnableLocationDesired(false);
                            repoLocal.setLocation(null);
                            repoLocal.setLocationDesired(null);
                            updated = true;
                        }
                    }

                    // Maps each repository type to one license flag; LOCAL and SAAS share
                    // allowLocal, and any other type throws.
                    boolean isRepositoryTypeLicensed = false;
                    switch (repoLocal.getType()) {
                        case SHARE:
                            isRepositoryTypeLicensed = allowCifs;
                            break;
                        case LOCAL:
                        case SAAS:
                            isRepositoryTypeLicensed = allowLocal;
                            break;
                        case NFS_SHARE:
                            isRepositoryTypeLicensed = allowNfs;
                            break;
                        case AMAZON_EBS:
                            isRepositoryTypeLicensed = allowAwsEbs;
                            break;
                        case AMAZON_S3:
                            isRepositoryTypeLicensed = allowAwsS3;
                            break;
                        case WASABI:
                            isRepositoryTypeLicensed = allowWasabi;
                            break;
                        case BACKBLAZE:
                            isRepositoryTypeLicensed = allowBackblaze;
                            break;
                        case S3_COMPATIBLE:
                            isRepositoryTypeLicensed = allowS3Compatible;
                            break;
                        case QUOBJECT:
                            isRepositoryTypeLicensed = allowQuObject;
                            break;
                        case DEDUPLICATION_APPLIANCE:
                            isRepositoryTypeLicensed = allowDeduplicationAppliance;
                            break;
                        case AZURE_BLOB:
                            isRepositoryTypeLicensed = allowAzureBlob;
                            break;
                        case FEDERATED:
                            isRepositoryTypeLicensed = allowFederated;
                            break;
                        default:
                            throw new FeatureNotSupportedException("repository type not supported: " + repoLocal.getType());
                    }
                    // An unlicensed federated repository is only queued for member locking. Any
                    // other unlicensed repository loses its detach-schedule flags and is queued
                    // for detach only if it is attached now.
                    if (!isRepositoryTypeLicensed) {
                        licensed = false;
                        if (repoLocal.isFederatedRepository()) {
                            federatedLockList.add(repoLocal);
                        } else {
                            if (maintenanceInfo.getUseDetachSchedule() ||
                                    maintenanceInfo.getUseDetachScheduleDesired()) {
                                maintenanceInfo.setUseDetachSchedule(false).setUseDetachScheduleDesired(false);
                                updated = true;
                            }
                            if (repoLocal.getStateInfo().getAttached()){
                                detachList.add(repoLocal);
                            }
                        }
                    } else if (repoLocal.isFederatedRepository()) {
                        federatedUnlockList.add(repoLocal);
                    }

                    // The licensed flag is written on every pass, so a repository turns licensed
                    // again once a later license allows its type.
                    repoLocal.getStateInfo().setLicensed(licensed);

                    gr.save(repoLocal);
                    return updated;
                }
            });
            // Schedules are reloaded only when the closure reset a verification, detach-schedule
            // or location setting, and this uses the caller's repository object.
            if (wasReset) {
                alerter.l7info(Options.prefixedBy(backupRepository), "services.backup.repo.resetting.properties");
                backupService.reloadSchedules(backupRepository);
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * The detach is automatic, system-initiated, silent and asynchronous, and it is skipped if the
     * repository lock cannot be taken. Dependent processes are stopped before the detach, and any
     * failure is reported.
     */
    private void detachNotLicensedRepository(BackupRepository backupRepository) {
        try {
            // initiate silent detach
            DetachBackupRepositoryRequest request = (DetachBackupRepositoryRequest) new DetachBackupRepositoryRequest()
                    .setDetachReason(StateInfo.DETACH_REASON.AUTO)
                    .setBr(backupRepository)
                    .setInitiator(AbstractRequest.INITIATOR.SYSTEM)
                    .setSkipOnLockFail(true)
                    .setSilent(true);
            request.setAsync(true);

            alerter.l7info(Options.prefixedBy(backupRepository), "services.backup.repo.auto.detach");
            backupService.stopDependentProcessesAndDetachRepository(request);
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * With locked true, every member that is not yet locked gets locked with reason AUTO. With
     * locked false, only members whose lock reason is AUTO are unlocked. For example, if the
     * license is dropped while member A is unlocked and member B is manually locked, A becomes
     * AUTO-locked and B is skipped; when the license returns, A is unlocked and B stays locked.
     */
    private void handleLicensedRepository(BackupRepository federatedRepository, boolean locked) {
        try {
            // Guards against a repository that is no longer federated; such a repository is left
            // alone.
            if (!federatedRepository.isFederatedRepository()) {
                return;
            }
            List<BackupRepository> members = backupService.getAllFederatedRepositoryMember(federatedRepository);
            for (BackupRepository member: members) {
                if ((locked && member.isFederatedRepositoryMemberLocked())
                 || (!locked && !member.isFederatedRepositoryMemberLocked())) {
                    continue;
                }

                // A failure on one member logs a warning with the error description plus the
                // error, then moves on to the next member.
                if (locked || StateInfo.FEDERATED_REPOSITORY_STATE_REASON.AUTO == member.getStateInfo().getFederatedRepositoryStateReason()) {
                    try {
                        backupService.lockFederatedRepositoryMember(member, locked, StateInfo.FEDERATED_REPOSITORY_STATE_REASON.AUTO);
                        alerter.l7info(Options.prefixedBy(member),
                                locked ? "services.backup.repo.auto.locked" : "services.backup.repo.auto.unlocked");
                    } catch (Exception e) {
                        alerter.l7warn(Options.prefixedBy(member),
                                locked ? "services.backup.repo.auto.lock.failed" : "services.backup.repo.auto.unlock.failed",
                                Utils.getDescription(e));
                        alerter.error(e);
                    }
                }
            }

        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * Order matters: operations are stopped first, and if that fails the exception ends the
     * disable before anything is detached or any cache is touched. An UPDATE state change skips
     * detaching, and bulkSystemStateChange is passed on as detachAll.
     */
    private void handleTenantDisable(MultitenancyConstants.STATE_CHANGE_REASON reason, boolean bulkSystemStateChange)
            throws BackupServiceException, InterruptedException {

        // stop all operations against the backup repositories
        stopAllRunningOperations();
        if (!MultitenancyConstants.STATE_CHANGE_REASON.UPDATE.equals(reason)) {
            detachAttachedRepositories(reason, bulkSystemStateChange /* detachAll */);
        }
        //remove/update caches
        backupDiscoveryService.handleTenantDisable();
    }

    private void stopAllRunningOperations() throws InterruptedException, BackupServiceException {
        // 5 * 60 * 1000 is 300000 ms; the user message divides by 1000 and reports 300 seconds.
        int waitMs = 5 * 60 * 1000;
        StopAllResponse response = operationService.stopAll(
                waitMs, ResourceConstants.TYPE.BACKUP_REPOSITORY);
        if (!response.success()) {
            alerter.l7warn("services.backup.repo.cannot.stop.operations.log",
                String.join(",", response.remainingOperationNames()));
            throw new BackupServiceException(
                Lang.get("services.backup.repo.cannot.stop.operations", waitMs / 1000)
            );
        }
    }

    /**
     * Federated repositories are never detached here, and allocated repositories are detached only
     * when detachAll is set. The detach reason records the state change: EXPORT, SWITCH and
     * MAINTENANCE each map to their own reason, and any other change maps to TENANT_DISABLE.
     * reattachBackupRepositories pairs those same reasons back when the tenant is enabled again.
     * No exception is caught per repository, so a failing detach ends the loop and the disable.
     */
    private void detachAttachedRepositories(MultitenancyConstants.STATE_CHANGE_REASON reason,
                                            boolean detachAll) throws BackupServiceException {
        Collection<BackupRepository> repositories = gr.getAll(BackupRepository.class);
        for (BackupRepository repository : repositories) {
            if (repository.getStateInfo().getAttached() && !repository.isFederatedRepository()
                    && (detachAll || !repository.isAllocatedRepository())) {
                DetachBackupRepositoryRequest request = (DetachBackupRepositoryRequest) new DetachBackupRepositoryRequest()
                        .setDetachReason(
                                MultitenancyConstants.STATE_CHANGE_REASON.EXPORT.equals(reason) ? StateInfo.DETACH_REASON.EXPORT_SYSTEM :
                                        MultitenancyConstants.STATE_CHANGE_REASON.SWITCH.equals(reason) ? StateInfo.DETACH_REASON.SWITCH_DATABASE :
                                                MultitenancyConstants.STATE_CHANGE_REASON.MAINTENANCE.equals(reason) ? StateInfo.DETACH_REASON.ENTER_MAINTENANCE :
                                                        StateInfo.DETACH_REASON.TENANT_DISABLE)
                        .setBr(repository)
                        .setInitiator(AbstractRequest.INITIATOR.SYSTEM);
                backupService.detach(request);
            }
        }
    }

    /**
     * Unapproved imports and orphan executions are cleared before anything is resumed or
     * reattached. The reattach future is completed right after reattaching, so waiters do not wait
     * for schedule reloads or backup-object resumption. An exception from an earlier step skips
     * the rest, and the caller's finally then releases the future.
     */
    private void handleTenantAfterStartup(final TenantLifecycleRequest request, CompletableFuture<Void> reattach) throws RepositoryServiceException, BackupServiceException, BackupObjectServiceException {
        repositoryImportSessionService.removeUnapprovedImports();
        cleanupOrphanExecutions();
        resumeInterruptedOperations(); // backup repository services
        Collection<BackupRepository> repositories = gr.getAll(BackupRepository.class);
        reattachBackupRepositories(repositories, request.getReason());
        reattach.complete(null);
        scheduleBackupRepositoryMaintenance(repositories);
        resumeBackupObjectInterruptedOperations(); // backup object services
    }

    /**
     * Any error is reported, and startup goes on to resume repositories.
     */
    private void cleanupOrphanExecutions() {
        try {
            repositoryMaintenanceExecutionService.failNotFinishedExecutions();
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * Each repository in an intermediate status is handled in one of three ways. A maintenance
     * status, including its stopping variant, or an interrupted space reclaim resumes maintenance
     * asynchronously. REPAIRING runs the corrupted-repair action. Anything else gets a synchronous
     * discovery that ignores detached repositories and skips on lock failure. Only a failure from
     * startMaintenance propagates out of the loop.
     */
    private void resumeInterruptedOperations() throws RepositoryServiceException, BackupServiceException {
        Collection<BackupRepository> repositories = repositoryService.getInIntermediateStatuses();
        for (BackupRepository br : repositories) {
            StateInfo stateInfo = br.getStateInfo();
            StateInfo.STATUS status = stateInfo.getStatus();
            boolean isSelfHealing = StateInfo.STATUS.SELF_HEALING.equals(status) || StateInfo.STATUS.STOPPING_SELF_HEALING.equals(status);
            boolean isSpaceReclaim = StateInfo.STATUS.SPACE_RECLAIM.equals(status) || StateInfo.STATUS.STOPPING_SPACE_RECLAIM.equals(status);
            boolean isVerifyingBackups = StateInfo.STATUS.VERIFY_BACKUPS.equals(status) || StateInfo.STATUS.STOPPING_VERIFY_BACKUPS.equals(status);
            boolean isRepairing = StateInfo.STATUS.REPAIRING.equals(status);

            if (isSelfHealing || isSpaceReclaim || isVerifyingBackups || stateInfo.getSpaceReclaimInterrupted()) {
                ResumeMaintenanceRequest brRequest = (ResumeMaintenanceRequest) new ResumeMaintenanceRequest()
                        .setBr(br).setAsync(true).setInitiator(AbstractRequest.INITIATOR.SYSTEM);
                // For example, VERIFY_BACKUPS with an interrupted space reclaim resumes both
                // verification and space reclaim, with interruptSpaceReclaim copied from the
                // state. SELF_HEALING without an interrupted reclaim sends both space-reclaim
                // flags as false, whatever getInterruptSpaceReclaim holds.
                boolean setSpaceReclaim = (isSpaceReclaim || stateInfo.getSpaceReclaimInterrupted());
                boolean interruptSpaceReclaim = (setSpaceReclaim && stateInfo.getInterruptSpaceReclaim());
                brRequest.setSelfHealing(isSelfHealing)
                        .setVerifyBackups(isVerifyingBackups)
                        .setSpaceReclaim(setSpaceReclaim)
                        .setInterruptSpaceReclaim(interruptSpaceReclaim);
                backupService.startMaintenance(brRequest);
            }
            else if (isRepairing) {
                try {
                    backupService.handleCorruptedRepairRepositoryAction(br);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
            else {
                DiscoverBackupRepositoryRequest brRequest = new DiscoverBackupRepositoryRequest()
                        .setBr(br)
                        .setIgnoreDetached(true);
                brRequest
                        .setAsync(false)
                        .setSkipOnLockFail(true);

                try {
                    backupService.discover(brRequest);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    /**
     * A detached repository is reattached only when its detach reason matches the current enable
     * reason: MANUAL with TENANT_DISABLE, IMPORT with EXPORT_SYSTEM, SWITCH with SWITCH_DATABASE,
     * MAINTENANCE with ENTER_MAINTENANCE. Repositories detached for any other reason stay
     * detached, and attach errors are reported for each repository.
     */
    private void reattachBackupRepositories(Collection<BackupRepository> repositories, MultitenancyConstants.STATE_CHANGE_REASON reason) {
        for (BackupRepository br : repositories) {
            StateInfo.DETACH_REASON detachReason = br.getStateInfo().getDetachReason();
            if (!br.getStateInfo().getAttached() && (
                    ((MultitenancyConstants.STATE_CHANGE_REASON.MANUAL.equals(reason) && StateInfo.DETACH_REASON.TENANT_DISABLE.equals(detachReason))) ||
                            ((MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason) && StateInfo.DETACH_REASON.EXPORT_SYSTEM.equals(detachReason))) ||
                            ((MultitenancyConstants.STATE_CHANGE_REASON.SWITCH.equals(reason) && StateInfo.DETACH_REASON.SWITCH_DATABASE.equals(detachReason))) ||
                            ((MultitenancyConstants.STATE_CHANGE_REASON.MAINTENANCE.equals(reason) && StateInfo.DETACH_REASON.ENTER_MAINTENANCE.equals(detachReason))))) {
                AttachBackupRepositoryRequest attachRequest = (AttachBackupRepositoryRequest) new AttachBackupRepositoryRequest()
                        .setBr(br)
                        .setInitiator(AbstractRequest.INITIATOR.SYSTEM);
                try {
                    backupService.attach(attachRequest);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    /**
     * Schedules are reloaded for every repository loaded at startup, whether or not it was
     * reattached.
     */
    private void scheduleBackupRepositoryMaintenance(Collection<BackupRepository> repositories) {
        for (BackupRepository br : repositories) {
            backupService.reloadSchedules(br);
        }
    }

    /**
     * Backup objects verifying or stopping verification get an asynchronous system-initiated
     * resume, and REPAIRING objects get the corrupted-repair action; other statuses are left
     * alone. A verification failure propagates and ends the loop, while repair failures are only
     * reported.
     */
    private void resumeBackupObjectInterruptedOperations() throws BackupObjectServiceException, BackupServiceException {
        Collection<BackupObject> bos = backupObjectService.getInIntermediateStatuses();

        for (BackupObject bo : bos) {
            BackupObjectStateInfo.STATUS status = bo.getStateInfo().getStatus();

            switch (status) {
                case VERIFY_BACKUP:
                case STOPPING_VERIFY_BACKUP:
                    ResumeBackupObjectVerificationRequest boResumeRequest =
                            (ResumeBackupObjectVerificationRequest) new ResumeBackupObjectVerificationRequest()
                                    .setBo(bo);
                    boResumeRequest
                            .setAsync(true)
                            .setInitiator(AbstractRequest.INITIATOR.SYSTEM);

                    backupService.startBackupObjectVerification(boResumeRequest);

                    break;
                case REPAIRING:
                    try {
                        backupService.handleCorruptedRepairBackupObjectAction(bo);
                    } catch (Throwable t) {
                        alerter.error(t);
                    }

                    break;
            }
        }
    }

    /**
     * Only repository locks count. A lock released after self-healing, space reclaim, verification
     * or repair does not restart anything; any other lock reason makes checkAndRestartMaintenance
     * run for the locked repository's id.
     */
    private void restartMaintenanceOnBackupRepositoryUnlock(LockMetadata lockMetadata) {
        LockResult lockResult = lockMetadata.getLockResult();
        if (lockResult.getType() == ResourceConstants.TYPE.BACKUP_REPOSITORY) {
            boolean unlockedAfterMaintenance = lockResult.isOneOf(LockingConstants.LOCK_REASON.SELF_HEALING,
                    LockingConstants.LOCK_REASON.SPACE_RECLAIM,
                    LockingConstants.LOCK_REASON.BACKUP_VERIFICATION,
                    LockingConstants.LOCK_REASON.REPAIR);
            if (!unlockedAfterMaintenance) {
                backupService.checkAndRestartMaintenance(lockResult.getId());
            }
        }
    }

    /**
     * Runs for each enabled local tenant under that tenant's system account and checks again that
     * the tenant is still enabled. A failure for one tenant is reported and does not stop the
     * next.
     */
    private void onMaintenanceWatchdogRun() {
        Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenants();

        for (String tid: tenants.keySet()) {
            new RunAsClosureNoReturn() {
                @Override
                public void execute() {
                    boolean isStillEnabled = MultitenancyInfoService.isEnabled(tid);
                    if (isStillEnabled) {
                        try {
                            backupService.attachRepositoriesDetachedForMaintenance();
                        } catch (Throwable t) {
                            alerter.error(t);
                        }
                    }
                }
            }.runAsSystemNoException(tid);
        }
    }
}
