/*
 * Chooses the member repository that a backup or file-level job object writes to when its target
 * is a federated repository, and stores the choice as a FederatedBackupState in the job object run
 * context. For a Fi job repository, the member is resolved directly from existing savepoints or a
 * member path, with no license check and no reservation. Other federated repositories go through a
 * licensed selection with lock checks and up to sixteen attempts, which reserves space on a
 * member. A state kept from an earlier run is reused with its reservation renewed, unless a retry
 * on another member was requested. postRun releases whatever reservation the stored state holds.
 */
package com.company.product.services.job.run.processing.action.jobObject.federated;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.FiJobRepositoryUtils;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError27;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError342;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError362;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.backupMode.SelectBackupModeService;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.job.run.processing.service.federated.FederatedRepositoryLockCheck;
import com.company.product.services.job.run.processing.service.federated.FederatedRepositoryMemberSelectorService;
import com.company.product.services.job.run.processing.service.federated.FederatedRepositoryMemberSelectorServiceException;
import com.company.product.services.job.run.processing.service.federated.SelectFederatedRepositoryResponse;
import com.company.product.services.job.run.processing.service.preConditions.JobRunPreConditionsService;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup of this bean its own instance.
 */
@Component(SelectTargetBackupRepository.BEAN_NAME)
@Scope("prototype")
public class SelectTargetBackupRepository extends AbstractJobObjectAction implements SupportsMainJoRun, SupportsPostJoRun {
    public static final String BEAN_NAME = "SelectTargetBackupRepository";
    /**
     * Only backup and file-level jobs are passed to assertSupportedJob as supported.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.FILE_LEVEL);

    @Autowired
    private FederatedRepositoryMemberSelectorService federatedRepositoryMemberSelectorService;
    @Autowired
    private SelectBackupModeService selectBackupModeService;
    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;
    @Autowired
    private LicensingService licensingService;
    @Autowired
    private BrandingResolver brandingResolver;
    @Autowired
    private BackupService backupService;
    @Autowired
    private JobRunPreConditionsService jobRunPreConditionsService;
    @Autowired
    private LockService lockService;

    /**
     * Selection runs at most MAX_RETRIES + 1 = 16 times, with WAIT_TIME_MS (60 000 ms) between
     * attempts. A selection that keeps asking to retry can therefore wait about fifteen minutes.
     */
    private static final int MAX_RETRIES = 15;
    private static final int WAIT_TIME_MS = 60 * 1000;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            final JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            var progressListener = request.getJobObjectRunListener().getProgressListener();

            String targetStorageVid = sourceObject.getTargetStorageVid();
            Identifiable target = InventoryUtils.getExisting(gr, targetStorageVid);
            // A target that is not a repository, or is not federated, is skipped and no state is
            // stored.
            if (!(target instanceof BackupRepository) || !((BackupRepository) target).isFederatedRepository()) {
                return RunJobObjectActionResponse.skipped();
            }
            BackupRepository br = (BackupRepository) target;
            if (br.isFiJobRepository()) {
                BackupRepository targetRepository = null;
                BackupObject targetBackupObject = getTargetBackupObject(sourceObject);
                // With existing savepoints, the member is the actual repository of the first
                // savepoint in the backup object's list.
                if (targetBackupObject != null && CollectionUtils.isNotNullAndNotEmpty(targetBackupObject.getSavepoints())) {
                    targetRepository = gr.get(BackupRepository.class, targetBackupObject.getSavepoints().get(0).getActualRepositoryId());
                } else if (job.isFiMode()) {
                    String targetPath = FiJobRepositoryUtils.getTargetJobRepositoryPath(job.getFiJobUuid(), br);
                    List<BackupRepository> repositoryMembers = backupService.getAllFederatedRepositoryMember(br);
                    for (BackupRepository member : repositoryMembers) {
                        if (targetPath.equals(member.getPath())) {
                            targetRepository = member;
                            break;
                        }
                    }
                } else {
                    targetRepository = br;
                }

                // When the parent is detached and the precondition check fails, the reason is the
                // detached text. Otherwise the not-found reason is used.
                if (targetRepository == null) {
                    if (!br.getStateInfo().getAttached()) {
                        Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                        if (!jobRunPreConditionsService.checkAndAlarmRepoAttached(activity, job, sourceItem, br, true)) {
                            // Preconditions service already sends an event
                            return RunJobObjectActionResponse.failed(Lang.get("services.jobrunner.jo.action.reason.target.br.detached.or.inconsistent"));
                        }
                    }
                    return RunJobObjectActionResponse.failed(targetNotFoundReason(br, request.getParentContext(), job, targetBackupObject));
                } else {
                    // A full backup is forced only when a backup object exists and its last
                    // savepoint is reported corrupted or not found.
                    boolean forceFullActive = targetBackupObject != null && selectBackupModeService.isLastSavepointCorruptedOrNotFound(sourceObject);
                    FederatedBackupState federatedBackupState = new FederatedBackupState().setFederatedRepository(br)
                            .setTargetRepository(targetRepository)
                            .setChangeTargetMember(false)
                            .setForceFullActive(forceFullActive);
                    jobObjectRunContext.addActionState(federatedBackupState);
                    return RunJobObjectActionResponse.succeeded();
                }
            } else {
                try {
                    // Without the federated repository license, an error event is raised and the
                    // run fails with no reason text.
                    if (!licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_FEDERATED, false)) {
                        Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                        alerter.alarmError(EventConstants.SOURCE.JOB, new EventError342(job, sourceItem, (BackupRepository) target, describe(job), brandingResolver));
                        return RunJobObjectActionResponse.failed();
                    }

                    FederatedBackupState previousState = jobObjectRunContext.getActionState(FederatedBackupState.class);
                    // An earlier state is reused unless it asks to retry on another member.
                    // postRun released its reservation after the earlier run, so the reservation
                    // is renewed here.
                    if (previousState != null && !previousState.isRetryToSelectOtherTargetRepository()) {
                        previousState.restoreSpaceReservation();

                        alerter.l7error(Options.prefixedBy(br),
                                "services.jobrunner.jo.action.repository.select.target.skipped",
                                previousState.toString());
                        return RunJobObjectActionResponse.skipped();
                    }

                    // The full or incremental decision is made first, because member selection
                    // takes it as input.
                    SelectBackupModeResponse response = selectBackupModeService.doSelectFullBackupMode(request.getParentContext().getJobExecutionId(), job, sourceObject, request.getParentContext().getJobRunStatistics().getJobStarted(), false);
                    FederatedBackupState state = getFederatedRepositoryBackupState(job, br, sourceObject, response.isFullBackup(), previousState, progressListener);
                    // If storing the state throws, its reservation is released so it does not stay
                    // held with no owner. Once the state is stored, postRun releases it.
                    boolean published = false;
                    try {
                        jobObjectRunContext.addActionState(state);
                        published = true;
                    } finally {
                        if (!published) {
                            state.releaseSpaceReservation();
                        }
                    }

                    return RunJobObjectActionResponse.succeeded();
                } catch (FederatedRepositoryLockCheck.LockedException e) {
                    alarm(e.getEvent());
                    return RunJobObjectActionResponse.failed(e.getMessage()).setCanRetry(true).setReasonPreformatted(true).setFederatedRepositorySelectionDeferred(true);
                } catch (Throwable t) {
                    alerter.error(t);
                    return RunJobObjectActionResponse.failed(t).setCanRetry(false);
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * Only with no backup object in Fi mode was a member path searched for, so only then is a
     * recorded creation failure for the parent looked up. For example, when a backup object
     * exists, the plain not-found text with the parent name is returned even in Fi mode.
     */
    static String targetNotFoundReason(BackupRepository parent, JobRunContext jobRunContext, Job job, BackupObject targetBackupObject) {
        boolean lookedForCreatedMember = targetBackupObject == null && job.isFiMode();
        String creationFailure = lookedForCreatedMember
                ? jobRunContext.getForeverIncrementalJobRepositoryCreationFailure(parent.getId())
                : null;
        if (creationFailure == null) {
            return Lang.get("services.jobrunner.jo.action.repository.select.target.not.found",
                    parent.getName());
        }
        return Lang.get("services.jobrunner.jo.action.repository.select.target.creation.failed",
                parent.getName(), creationFailure);
    }

    private FederatedBackupState getFederatedRepositoryBackupState(Job job, BackupRepository frBr, SourceObject sourceObject, boolean isFullBackup, FederatedBackupState previousState, ProgressListener progressListener) throws Exception {
        final BackupObject targetBackupObject = getTargetBackupObject(sourceObject);
        Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

        // Ids chosen in earlier selections are excluded. A first selection starts from an empty
        // list.
        List<Long> excludedRepositoryIds;
        if (previousState != null) {
            excludedRepositoryIds = previousState.getSelectedRepositoryIdHistory();
        } else {
            excludedRepositoryIds = new ArrayList<>();
        }

        // The response is closed on every exit, including the throw on failure. Its reservation is
        // taken only after the state is fully built.
        try (SelectFederatedRepositoryResponse response = selectTargetRepositoryMember(job, frBr,
                sourceItem, targetBackupObject,
                isFullBackup, excludedRepositoryIds, progressListener)) {
            alerter.l7error(Options.prefixedBy(frBr),
                    "services.jobrunner.jo.action.repository.select.target.finish",
                    response.toString());

            if (!response.isSuccess()) {
                // Out of space raises an event carrying the minimum free space setting, and any
                // other failure raises a generic selection event. Both then throw, so run reports
                // a failure that cannot be retried.
                if (response.isOutOfSpace()) {
                    Long minFreeSpaceByte = settingsService.getLongValue("system.repository.min.free.space.byte");
                    alarm(new EventError27(job, sourceItem, frBr, minFreeSpaceByte, describe(job, InventoryTypeService.toVid(sourceItem))));
                } else {
                    alarm(new EventError362(
                            job,
                            sourceItem,
                            frBr,
                            describe(job)
                    ));
                }
                throw new FederatedRepositoryMemberSelectorServiceException(Lang.get("services.jobrunner.jo.action.repository.select.target.failed",
                        frBr.getName(), response.getReason()));
            } else {
                final boolean changeTargetMember = FederatedRepositoryMemberSelectorService.isChangeTargetMember(targetBackupObject, response.getBackupRepository());
                // The member counts as empty only when the target member changed. Only then, and
                // only with a backup object, is its uuid recorded.
                final boolean newTargetMemberIsEmpty = changeTargetMember && FederatedRepositoryMemberSelectorService.isMemberEmpty(targetBackupObject, response.getBackupRepository());
                FederatedBackupState federatedBackupState = new FederatedBackupState().setFederatedRepository(frBr)
                        .setTargetRepository(response.getBackupRepository())
                        .setChangeTargetMember(changeTargetMember)
                        .setBackupObjectUuidForEmptyMember(targetBackupObject != null && newTargetMemberIsEmpty ? targetBackupObject.getUuid() : null)
                        .setRetryToSelectOtherTargetRepository(previousState != null && previousState.isRetryToSelectOtherTargetRepository())
                        .setTargetTransporterSelectionPending(previousState != null && (previousState.isTargetTransporterSelectionPending() || (previousState.getTargetRepository() != null && !Objects.equals(previousState.getTargetRepository().getId(), response.getBackupRepository().getId()))))
                        .setAvailableMemberRemain(response.getAvailableMemberRemain());

                // This is the same list passed in as exclusions, which a successful selection
                // rewrote in place. The new member id is then appended unless it is already there.
                federatedBackupState.setSelectedRepositoryIdHistory(excludedRepositoryIds).addSelectedRepositoryIdHistory(response.getBackupRepository().getId());

                alerter.l7info(Options.prefixedBy(frBr),
                        "services.jobrunner.jo.action.repository.select.target.success",
                        federatedBackupState.toString());
                federatedBackupState.setSpaceReservation(response.takeSpaceReservation());
                return federatedBackupState;
            }
        }
    }

    /**
     * Each attempt starts from a copy of the original exclusions, so ids added to the list during
     * a failed attempt do not carry over. Only the list from a successful attempt is copied back
     * to the caller. The loop stops on success, on a response that cannot be retried, on a stopped
     * listener, or on interruption. It then returns the last response, which may be unsuccessful.
     */
    private SelectFederatedRepositoryResponse selectTargetRepositoryMember(Job job, BackupRepository frBr,
                                                                           Identifiable sourceItem, BackupObject targetBackupObject,
                                                                           boolean isFullBackup, List<Long> excludedRepositoryIds,
                                                                           ProgressListener progressListener) throws FederatedRepositoryMemberSelectorServiceException, FederatedRepositoryLockCheck.LockedException {
        List<Long> originalExcluded = new ArrayList<>(excludedRepositoryIds);
        SelectFederatedRepositoryResponse response = null;
        for (int retries = 0; retries <= MAX_RETRIES; retries++) {

            // Check the repository lock before each attempt
            FederatedRepositoryLockCheck.check(lockService, frBr, job, sourceItem, () -> describe(job, InventoryTypeService.toVid(sourceItem)));

            List<Long> excludedForAttempt = new ArrayList<>(originalExcluded);
            response = federatedRepositoryMemberSelectorService.selectAndReserveTargetRepositoryMember(frBr,
                    repository -> job.getName(), job, sourceItem, sourceItem,
                    targetBackupObject, isFullBackup,
                    excludedForAttempt, true);

            // A lock reported through the response throws LockedException, just like the check
            // before the attempt, and run turns it into a deferred failure.
            FederatedRepositoryLockCheck.check(response, frBr, job, sourceItem, () -> describe(job, InventoryTypeService.toVid(sourceItem)));

            if (response.isSuccess()) {
                excludedRepositoryIds.clear();
                excludedRepositoryIds.addAll(excludedForAttempt);
                break;
            }
            // && binds tighter than ||, so the stopped flag is read only when a listener exists.
            if (!response.canRetry() || progressListener != null && progressListener.isStopped()) {
                break;
            }
            try {
                Thread.sleep(WAIT_TIME_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can still see the interruption, then
                // stops retrying.
                Thread.currentThread().interrupt();
                break;
            }
        }
        return response;
    }

    /**
     * Returns null when the source has no target vid. Otherwise it loads the backup object and
     * calls initialize on its savepoints inside the closure, because run and the selector read
     * them afterwards.
     */
    private BackupObject getTargetBackupObject(final SourceObject sourceObject) throws Exception {
        if (sourceObject.getTargetVid() == null) {
            return null;
        }

        return (BackupObject) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                BackupObject backupObject = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
                gr.initialize(backupObject.getSavepoints());
                return (T) backupObject;
            }
        });
    }

    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        FederatedBackupState state = request.getContext().getActionState(FederatedBackupState.class);
        if (state != null) {
            state.releaseSpaceReservation();
        }
        return RunJobObjectActionResponse.succeeded();
    }
}
