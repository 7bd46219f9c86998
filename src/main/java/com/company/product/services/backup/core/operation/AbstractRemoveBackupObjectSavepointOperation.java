/*
 * Removes a list of savepoints from one backup object while holding an exclusive lock, and deletes
 * the backup object itself once it has no savepoints left. runInternal checks the request, takes
 * the lock and, for scheduled retention, asks canRemove whether jobs block the object. It then
 * delegates to doRemoveBackupObjectSavepoints, which checks repository state, destroys the
 * savepoints in storage and the discovery cache, cleans the database and refreshes the
 * repositories. That method emits either a removed event or a failed event. Errors reach callers
 * as BackupServiceException, and the lock is released in a finally block on every path.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.core.call.RemoveBackupObjectRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsResponse;
import com.company.product.services.backup.core.event.EventError77;
import com.company.product.services.backup.core.event.SavepointRemoveFailedEvent;
import com.company.product.services.backup.core.event.SavepointRemovedEvent;
import com.company.product.services.backup.core.exception.BackupRepositoryDetachedException;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.discovery.BackupDiscoveryServiceException;
import com.company.product.services.backup.discovery.BackupDiscoveryUtils;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.DestroyBackupObjectSavepointResponse;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.ransomware.scanlog.core.RansomwareScanLogStorageService;
import com.company.product.services.reporting.core.operations.jobskippeditem.SkippedItemsReportCleanupService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.Utils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Subclasses drive the removal through runInternal. The gr, alerter, lock, job and backup services
 * used here are inherited from AbstractRepositoryOperation.
 */
public abstract class AbstractRemoveBackupObjectSavepointOperation extends AbstractRepositoryOperation {

    /**
     * Clears job-specific custom state on job objects once the latest savepoint of a backup object
     * is gone.
     */
    @Autowired
    private JobOperationUtilityService jobOperationUtilityService;

    /**
     * Purges ransomware scan-log metadata for removed savepoint ids and returns the log file
     * references that are deleted afterwards.
     */
    @Autowired
    private RansomwareScanLogStorageService ransomwareScanLogStorageService;

    /**
     * Deletes skipped-item reports that belong to removed savepoints.
     */
    @Autowired
    private SkippedItemsReportCleanupService skippedItemsReportCleanupService;

    /**
     * bulkRemoval makes both the storage removal and any follow-up backup-object removal use
     * BULK_REMOVE, and it suppresses the per-call removed event. The result has null removed uuids
     * when the last savepoints are skipped because a job run holds the object.
     */
    protected RemoveSavepointsResponse runInternal(final RemoveSavepointsRequest request, boolean bulkRemoval) throws BackupServiceException {
        LockContainer lock = null;
        RemoveSavepointsResponse removeSavepointsResponse;
        // Only a SCHEDULE_RETENTION request can set this to true, and it is forwarded to
        // validateSavepointRemoval.
        boolean hasBoBlocking = false;
        // BO and BR re-attached in here for usage in exception handler
        BackupObject bo = gr.reattach(request.getBo());
        BackupRepository br = gr.reattach(bo.getRepository());

        List<Savepoint> spList = request.getSpList();
        try {
            if (!request.isValid()) {
                throw new BackupServiceException(Lang.get("services.backup.invalid.request"));
            }

            // If lockExclusively throws, lock stays null, and the catch block then treats the lock
            // as not held.
            LockOwner owner = toLockOwner(Lang.get("services.backup.repo.lock.sp.remove"));
            lock = lockExclusively(spList, bo, owner, LockingConstants.LOCK_REASON.DELETE_SAVEPOINT);
            // Both entities are read again once the lock is held, so the checks that follow see
            // their current state.
            bo = gr.reattach(bo);
            br = gr.reattach(br);

            boolean canRemoveBackupObjectsUsedByJob = backupService.canRemoveBackupObjectsUsedByJob();
            boolean isScheduleRetention = BackupObject.REMOVE_ACTION.SCHEDULE_RETENTION.equals(request.getRemoveAction());
            // The scan stops at the first savepoint with dependent source jobs or an owning target
            // job, because one such savepoint marks the whole object as blocking.
            if(isScheduleRetention) {
                for (Savepoint sp2 : spList) {
                    OperationCheckResponse response = canRemove(bo, sp2);
                    boolean hasBlockingItems = (response.getBlockingItems() != null && !response.getBlockingItems().isEmpty());
                    boolean hasOwningJob = (response.getOwningJob() != null);
                    if (hasBlockingItems || hasOwningJob) {
                        hasBoBlocking = true; // at least one savepoint has either job target or job source points to mark BO as blocking all other sp(me included)
                        break;
                    }
                }
            }

            // && binds tighter than ||, so this reads as canRemove || (!blocking && retention).
            // For example, a manual removal with the setting off goes to the else branch: only the
            // savepoints are removed, and the backup object is kept even if it ends up empty.
            if (canRemoveBackupObjectsUsedByJob || !hasBoBlocking && isScheduleRetention) {
                // The Integer is unboxed in the comparisons below.
                Integer currentSavepointCount = backupObjectService.getSavepointCount(bo);

                // last savepoint to be removed
                if (currentSavepointCount == spList.size()) {
                    // This branch runs when the request covers every savepoint, e.g. a count of 3
                    // with three savepoints requested. In that case the backup object itself is a
                    // candidate for removal.
                    LockedStatus lockedStatus = this.lockService.getLockedStatus(bo);

                    // Do not remove the backup object if it is locked
                    if (LockUtils.isLockedByJobRun(lockedStatus)) {
                        // Nothing is removed and no event is raised, only this info log.
                        alerter.l7info(Options.prefixedBy(bo), "services.backup.system.remove.last.savepoint.skipped");
                        return new RemoveSavepointsResponse()
                                .setRemovedUuids(null);
                    }

                    alerter.l7info(Options.prefixedBy(bo), "services.backup.system.remove.last.savepoint.will.be.removed",
                            "system.repository.remove.backups.recoverypoints", canRemoveBackupObjectsUsedByJob, hasBoBlocking, request.getRemoveAction());

                    // Bulk removal should perform BULK_REMOVE operations
                    BackupObject.REMOVE_ACTION removeAction = bulkRemoval ? BackupObject.REMOVE_ACTION.BULK_REMOVE : BackupObject.REMOVE_ACTION.REMOVE_LAST_SAVEPOINT;

                    // The request is built up front but is used only if every requested savepoint
                    // turns out to be gone.
                    var removeBoRequest = new RemoveBackupObjectRequest(removeAction)
                            .setBo(bo)
                            .setDestroy(true);

                    // Any savepoint still present after this call keeps the backup object alive.
                    removeSavepointsResponse = doRemoveBackupObjectSavepoints(br, bo, spList, request.getStopListener(), request.isSilent(),
                            bulkRemoval, request.getRemoveAction(), hasBoBlocking);
                    Collection<String> removedUuids = removeSavepointsResponse.getRemovedUuids();
                    // All requested savepoints are gone: remove the backup object as well
                    if ((removedUuids != null && removedUuids.size() == spList.size()) ||
                            backupObjectService.getSavepointCount(bo) == 0) {

                        // Pass on whether the backup folder is already physically absent so removeBackupObject can skip the repository delete.
                        removeBoRequest.setPhysicalBackupObjectAlreadyAbsent(
                                removeSavepointsResponse.isPhysicalBackupObjectAbsent());

                        // Backup-object removal happens inside the savepoint lock, after the
                        // savepoint events were raised in doRemoveBackupObjectSavepoints.
                        backupService.removeBackupObject(removeBoRequest);
                        // The text is captured before the reattach, because the reattach yields
                        // null once the object has been deleted.
                        String boShortStr = bo.toString();
                        bo = gr.reattach(bo);
                        // A null here confirms that the backup object is gone.
                        if (bo == null) {
                            alerter.l7info("services.backup.system.remove.last.savepoint.removed", boShortStr);
                        }
                    }
                    // Only the removed uuids are passed on; the physical-absence flag is not.
                    return new RemoveSavepointsResponse()
                            .setRemovedUuids(removedUuids);

                } else {
                    // Partial removal. The count is read again afterwards, and if it has dropped
                    // to zero, e.g. 5 savepoints with 3 requested and the other 2 already gone,
                    // the backup object is removed too.
                    removeSavepointsResponse = doRemoveBackupObjectSavepoints(br, bo, spList, request.getStopListener(), request.isSilent(),
                            bulkRemoval, request.getRemoveAction(), hasBoBlocking);
                    currentSavepointCount = backupObjectService.getSavepointCount(bo);
                    if (currentSavepointCount == 0) {
                        BackupObject.REMOVE_ACTION removeAction = bulkRemoval ? BackupObject.REMOVE_ACTION.BULK_REMOVE : BackupObject.REMOVE_ACTION.REMOVE_LAST_SAVEPOINT;
                        var removeBoRequest = new RemoveBackupObjectRequest(removeAction)
                                .setBo(bo)
                                .setDestroy(true)
                                .setPhysicalBackupObjectAlreadyAbsent(removeSavepointsResponse.isPhysicalBackupObjectAbsent());
                        backupService.removeBackupObject(removeBoRequest);

                        String boShortStr = bo.toString();
                        bo = gr.reattach(bo);
                        if (bo == null) {
                            alerter.l7info("services.backup.system.remove.last.savepoint.removed", boShortStr);
                        }
                    }
                    // This branch returns the full response, including the physical-absence flag.
                    return removeSavepointsResponse;
                }
            } else {
                // Without job permission or non-blocked retention, the backup object is never
                // removed here, even when it is left empty.
                return doRemoveBackupObjectSavepoints(br, bo, spList, request.getStopListener(), request.isSilent(),
                        bulkRemoval, request.getRemoveAction(), hasBoBlocking);
            }
        } catch (Throwable t) {
            // A stopped run is rethrown at once, without raising Error 77 or a failure event.
            final boolean stopped = isStopped(request, t);
            if (stopped) {
                throw new BackupServiceException(t);
            }
            // An event is skipped only when all three hold: the lock is null or not granted, the
            // error is a LockServiceException, and the request allows skipping on lock failure.
            // For example, a lock timeout with skipOnLockFail set throws quietly. Both branches
            // rethrow the same wrapped exception.
            if (lock != null && !lock.notGranted() || !(t instanceof LockServiceException) || !request.isSkipOnLockFail()) {
                if (t instanceof LockServiceException) {
                    // Alert: Error 77 - Backup object is already in use by another process
                    alerter.alarmWarning(EventConstants.SOURCE.BACKUP,
                            new EventError77(br, bo).setTransient(request.isSilent()));
                } else {
                    // REFACTOR: we need a test for this event
                    alerter.eventError(EventConstants.SOURCE.BACKUP,
                            new SavepointRemoveFailedEvent(spList, Collections.emptyList(), bo, br, Utils.getDescription(t))
                                    .setTransient(request.isSilent()));
                }
                throw new BackupServiceException(t);
            } else {
                throw new BackupServiceException(t);
            }
        } finally {
            // This runs after every return and every throw, including the early return for an
            // object locked by a job run.
            lockService.unlock(lock);
        }
    }

    /**
     * Remove selected savepoints in bulk and perform all needed updates.
     *
     * @param stopListener the stop listener
     * @param silent       - transient - won't show in UI
     * @return response with the uuids of removed savepoints
     */
    private RemoveSavepointsResponse doRemoveBackupObjectSavepoints(final BackupRepository br, BackupObject bo, final List<Savepoint> spList,
                                                                    final StopListener stopListener, final boolean silent,
                                                                    final boolean isBulkRemoval, BackupObject.REMOVE_ACTION removeAction, boolean hasBoBlocking)
            throws BackupServiceException, BackupObjectServiceException, BackupDiscoveryServiceException, ExecutionStoppedException {
        // backupObject is kept as the subject of the events if bo becomes null after the database
        // cleanup. hvType is captured now for the ICT run after the object is deleted.
        final BackupObject backupObject = gr.reattach(bo);
        final CommonConstants.HvType hvType = bo.getHvType();

        // The checks run in order: attached, then accessible, then consistent. Each throws before
        // anything is destroyed.
        if (!br.getStateInfo().getAttached()) {
            throw new BackupRepositoryDetachedException(Lang.get("services.backup.repo.is.detached"));
        }
        if (!br.isAccessible()) {
            throw new BackupRepositoryDetachedException(Lang.get("services.backup.repo.is.inaccessible"));
        }
        if (!br.getStateInfo().getConsistent()) {
            throw new BackupRepositoryDetachedException(Lang.get("services.backup.repo.is.inconsistent"));
        }
        if (BackupRepository.TYPE.FEDERATED == br.getType()) {
            // Check that all member repositories holding the savepoints are usable
            assertFederatedMembersUsable(spList);
        }
        // The validation runs after the repository checks and before the latest-savepoint check
        // and any destructive call.
        backupObjectService.validateSavepointRemoval(bo, spList, removeAction, hasBoBlocking);

        // detect whether the latest savepoint is removed (BO job name needs an update)
        var containsLatest = backupObjectService.containsLatest(bo, spList);

        // set progress
        ProgressListener pl = ProgressListener.create(0, 100, null).setParentStopListener(stopListener);
        // Throws ExecutionStoppedException if the caller has already stopped, before anything is
        // removed.
        pl.assertNotStopped();

        // remove in repository and discovery cache
        final DestroyBackupObjectSavepointResponse destroyInfo;
        // With bulkRemoval the action is forced to BULK_REMOVE, whatever the request asked for.
        try {
            destroyInfo = backupDiscoveryService.destroyBackupObjectSavepoints(bo, spList,
                    isBulkRemoval ? BackupObject.REMOVE_ACTION.BULK_REMOVE : removeAction, pl);
        } catch (BackupDiscoveryServiceException e) {
            // A no-free-space refusal marks the repository before the exception is rethrown to
            // runInternal.
            if (BackupDiscoveryUtils.isNoFreeSpace(e)) {
                markOutOfSpaceOnQuotaRefusal(br, REPOSITORY_RESULT.NO_FREE_SPACE);
            }
            throw e;
        }

        RepositoryCallResponse destroyFailure = destroyInfo.getRepositoryFailure();
        // A failure can name a member repository, which is marked instead of br when present.
        if (destroyFailure != null) {
            markOutOfSpaceOnQuotaRefusal(destroyFailure.getBr() != null ? destroyFailure.getBr() : br, destroyFailure.getResult());
        }

        // These three lists describe what storage actually removed. Only the ids drive the
        // database cleanup and the refresh.
        final List<String> removedSavepointUuids = destroyInfo.getActuallyRemovedSavepointUuids();
        final List<Long> removedSavepointIds = destroyInfo.getActuallyRemovedSavepointIds();
        final List<Long> repositoryIdsOfRemovedSavepoint = destroyInfo.getActuallyRepositoryIds();

        // Do not update the database or repository when no savepoints have been removed successfully.
        boolean databaseCleaned = true;
        // With nothing removed, databaseCleaned stays true, so the reported uuids are the empty
        // repository result.
        if (!removedSavepointIds.isEmpty()) {
            databaseCleaned = removeFromDatabase(bo, containsLatest, removedSavepointIds);
            if (databaseCleaned) { // only update when its removedSavepointIds successfully removed from DB
                if (br.isFederatedRepository()) {
                    updateBackupObjectFederatedMember(bo);
                }
                // bo can become null here when the object no longer exists in the database. That
                // null triggers the ICT run below, and the events fall back to backupObject.
                bo = gr.reattach(bo);
                // only refresh when removedSavepointIds successfully removed
                refreshRepositoryAfterRemoval(br, repositoryIdsOfRemovedSavepoint);
            }
        }

        // Report removal whenever something actually left storage: the repository result, or, when the
        // database cleanup failed, the savepoints that are already absent on storage.
        List<String> reportedRemovedUuids = databaseCleaned ? removedSavepointUuids :
                uuidsWithNoSurvivingRow(spList,
                        destroyInfo.getAlreadyAbsentSavepointIds());

        // A failed database cleanup still reports the uuids whose savepoint rows are all absent on
        // storage.
        if (!reportedRemovedUuids.isEmpty()) {
            // The hypervisor type captured before removal is used, because bo can no longer
            // provide it.
            if (bo == null) {
                backupService.runIctAfterDeleteBackupObjectSavepoint(hvType);
            }
            // Bulk runs raise no removed event per call.
            if (!isBulkRemoval) {
                alerter.eventWarning(EventConstants.SOURCE.BACKUP,
                        new SavepointRemovedEvent(spList, reportedRemovedUuids, bo != null ? bo : backupObject, br).setTransient(silent));
            }
        }

        // Report a failure whenever something may be left behind:
        // - DB cleanup failed after physical removal
        // - anything that was requested for removal is still present
        // A stopped call alone is not reported as a failure.
        if (shouldReportRemovalFailure(spList, reportedRemovedUuids, destroyInfo.getRepositoryFailure(), stopListener, !databaseCleaned)) {
            // A database failure takes precedence over any repository cause as the reported
            // reason.
            Object reason = databaseCleaned
                    ? removalFailureReason(br, destroyInfo, removeAction)
                    : Lang.get("services.backup.sp.db.cleanup.failed");
            alerter.eventError(EventConstants.SOURCE.BACKUP,
                    new SavepointRemoveFailedEvent(spList, reportedRemovedUuids, bo != null ? bo : backupObject, br, reason).setTransient(silent));
        }

        // The physical-absence flag lets the caller skip the repository delete of the backup
        // folder.
        return new RemoveSavepointsResponse()
                .setRemovedUuids(reportedRemovedUuids)
                .setPhysicalBackupObjectAbsent(destroyInfo.isPhysicalBackupObjectAbsent());
    }

    // Savepoints of a federated repository live in member repositories; every member involved
    // must be known, attached, accessible and consistent.
    private void assertFederatedMembersUsable(List<Savepoint> spList) throws BackupRepositoryDetachedException {
        // The set drops duplicate member ids but keeps savepoint order, so the first unusable
        // member in that order is the one reported.
        Set<Long> memberIds = new LinkedHashSet<>();
        for (Savepoint sp : spList) {
            // A savepoint without a member id aborts before any member is looked up.
            if (sp.getActualRepositoryId() == null) {
                // Cannot be identified and verified as a usable restore-point store.
                throw new BackupRepositoryDetachedException(Lang.get("services.backup.federated.member.unknown"));
            }
            memberIds.add(sp.getActualRepositoryId());
        }
        
        for (Long memberId : memberIds) {
            BackupRepository member = gr.get(BackupRepository.class, memberId);
            if (member == null) {
                throw new BackupRepositoryDetachedException(Lang.get("services.backup.federated.member.unknown"));
            }
            String reason = null;
            // Boolean.TRUE.equals treats a null attached or consistent flag as false, so the
            // member counts as unusable.
            if (!Boolean.TRUE.equals(member.getStateInfo().getAttached())) {
                reason = Lang.get("services.backup.repo.is.detached");
            } else if (!member.isAccessible()) {
                reason = Lang.get("services.backup.repo.is.inaccessible");
            } else if (!Boolean.TRUE.equals(member.getStateInfo().getConsistent())) {
                reason = Lang.get("services.backup.repo.is.inconsistent");
            }
            if (reason != null) {
                throw new BackupRepositoryDetachedException(
                        Lang.get("services.backup.federated.member.unusable", member.getName(), reason));
            }
        }
    }

    /**
     * A run counts as stopped if the stop listener reports it, or if the error or its root cause
     * is an ExecutionStoppedException.
     */
    private boolean isStopped(RemoveSavepointsRequest req, Throwable t) {
        return ((req.getStopListener() != null && req.getStopListener().isStopped()) ||
                t instanceof ExecutionStoppedException ||
                Utils.getRootCause(t) instanceof ExecutionStoppedException);
    }

    // uuids whose savepoint rows are all already absent on storage
    static List<String> uuidsWithNoSurvivingRow(List<Savepoint> spList, List<Long> absentIds) {
        // Rows are grouped by uuid, and a uuid is kept only if every row with it is absent. For
        // example, rows 1 and 2 with uuid A, row 3 with uuid B, and absent ids {1, 3} give [B].
        // The order of the result is not defined.
        Set<Long> absent = new HashSet<>(absentIds);
        return spList.stream()
                .collect(Collectors.groupingBy(Savepoint::getUuid))
                .entrySet().stream()
                .filter(entry -> entry.getValue().stream().allMatch(sp -> absent.contains(sp.getId())))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    /**
     * Example: no repository failure and no stop means the result depends only on whether any
     * requested uuid is missing from removedUuids. A CALL_STOPPED failure returns false, and so
     * does any run whose listener is stopped without a genuine failure.
     */
    static boolean shouldReportRemovalFailure(List<Savepoint> spList, Collection<String> removedUuids,
                                              RepositoryCallResponse failure, StopListener stopListener,
                                              boolean databaseCleanupFailed) {
        if (databaseCleanupFailed) {
            // db cleanup failed: report whatever is still left
            return anythingLeftBehind(spList, removedUuids);
        }

        // CALL_STOPPED and CALL_CANNOT_RESUME count as interruptions, not failures.
        boolean genuineFailure = failure != null &&
                !failure.isOneOf(REPOSITORY_RESULT.CALL_STOPPED, REPOSITORY_RESULT.CALL_CANNOT_RESUME);
        if (!genuineFailure) {
            if (stopListener != null && stopListener.isStopped()) {
                return false;
            }
            if (failure != null && failure.isOneOf(REPOSITORY_RESULT.CALL_STOPPED, REPOSITORY_RESULT.CALL_CANNOT_RESUME)) {
                return false;
            }
        }

        return anythingLeftBehind(spList, removedUuids);
    }

    private static boolean anythingLeftBehind(List<Savepoint> spList, Collection<String> removedUuids) {
        // An empty removed list always counts as left behind, even when spList is empty.
        return removedUuids.isEmpty() || spList.stream().anyMatch(sp -> !removedUuids.contains(sp.getUuid()));
    }

    /**
     * The alert text is built inside a read closure against the repository that failed. A failure
     * while building it is only logged, and the generic "not all removed" text is used instead.
     */
    String removalFailureReason(BackupRepository br, DestroyBackupObjectSavepointResponse destroyInfo) {
        String reason = null;
        RepositoryCallResponse failure = destroyInfo.getRepositoryFailure();
        if (failure != null && namesACause(failure.getResult())) {
            try {
                reason = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() {
                        // the failure may come from another repository than br
                        BackupRepository target = destroyInfo.getRepositoryFailureId() == null
                                ? gr.reattach(br) : gr.get(BackupRepository.class, destroyInfo.getRepositoryFailureId());
                        // The unchecked cast matches the generic return type of the closure.
                        return (T) getRepositoryResponseAlertText(target, failure);
                    }
                });
            } catch (Exception ex) {
                alerter.error(ex);
            }
        }
        return reason != null && !reason.isEmpty() ? reason : Lang.get("services.backup.not.all.sp.were.removed");
    }

    /**
     * Results that carry no specific cause return false, and the caller falls back to the generic
     * text.
     */
    private static boolean namesACause(REPOSITORY_RESULT result) {
        return result != null && result != REPOSITORY_RESULT.OK && result != REPOSITORY_RESULT.OTHER &&
                result != REPOSITORY_RESULT.CALL_NO_RESULT && result != REPOSITORY_RESULT.CALL_STOPPED &&
                result != REPOSITORY_RESULT.CALL_CANNOT_RESUME && result != REPOSITORY_RESULT.METADATA_BACKUP_EXISTS;
    }

    // For manual, bulk, retention and pending-removal runs on a federated repository, name the member
    // repositories that could not be read or written; otherwise fall back to the repository failure reason.
    String removalFailureReason(BackupRepository br, DestroyBackupObjectSavepointResponse destroyInfo,
                                BackupObject.REMOVE_ACTION action) {
        List<DestroyBackupObjectSavepointResponse.FederatedMemberReadWriteFailure> failures = destroyInfo.getFederatedMemberReadWriteFailures();
        boolean manualRetentionOrRetry =
                action == BackupObject.REMOVE_ACTION.MANUALLY ||
                action == BackupObject.REMOVE_ACTION.BULK_REMOVE ||
                action == BackupObject.REMOVE_ACTION.SCHEDULE_RETENTION ||
                action == BackupObject.REMOVE_ACTION.JOB_LEGACY_RETENTION ||
                action == BackupObject.REMOVE_ACTION.REMOVE_PENDING_REMOVAL;
        // Member details are used only for a federated repository, one of the five listed actions,
        // and a non-empty list of member read/write failures.
        if (br.isFederatedRepository() && manualRetentionOrRetry && !failures.isEmpty()) {
            // One member uses the singular key with its name and location. Several members are
            // joined as "a" (loc1), "b" (loc2) into the plural key.
            if (failures.size() == 1) {
                var member = failures.getFirst();
                return I18nKeyUtils.removeLastDots(Lang.toKey(
                        "services.backup.sp.federated.member.read.write.failed",
                        member.name(), member.location()));
            }
            String members = failures.stream()
                    .map(member -> "\"" + member.name() + "\" (" + member.location() + ")")
                    .collect(Collectors.joining(", "));
            return I18nKeyUtils.removeLastDots(Lang.toKey(
                    "services.backup.sp.federated.members.read.write.failed", members));
        }
        // Any other case uses the repository failure cause or the generic text.
        return removalFailureReason(br, destroyInfo);
    }


    /**
     * Any error is wrapped and propagates to runInternal, which raises a failure event even though
     * the database was already cleaned.
     */
    private void refreshRepositoryAfterRemoval(BackupRepository br, List<Long> repositoryIdsOfRemovedSavepoint) throws BackupServiceException {
        try {
            br = gr.reattach(br);
            // A plain repository is refreshed as a whole. A federated one refreshes only the
            // members that held removed savepoints and then updates its own state.
            if(!br.isFederatedRepository()) {
                backupDiscoveryService.discoverRefresh(br);
                return;
            }
            List<BackupRepository> repositoryMembers = backupService.getAllFederatedRepositoryMember(br);
            for(BackupRepository frm : repositoryMembers) {
                if(!repositoryIdsOfRemovedSavepoint.contains(frm.getId())) continue;
                backupDiscoveryService.discoverRefresh(frm);
            }
            repositoryService.updateFederatedRepositoryState(br);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Remove selected savepoints from the database and cleanup associated data
     *
     * @return false when the database cleanup failed
     */
    private boolean removeFromDatabase(BackupObject bo, boolean containsLatest, List<Long> removedSavepointIds) {
        // Step 1: remove the scan log metadata, skipped-item reports and savepoint rows.
        List<RansomwareScanLogStorageService.ScanLogFileRef> removedScanLogs;
        // The order matters: the scan-log purge returns the file references that step 2 deletes.
        // If any of these calls throws, the whole step counts as failed.
        try {
            removedScanLogs = ransomwareScanLogStorageService.purgeMetadataForSavepoints(removedSavepointIds);
            skippedItemsReportCleanupService.removeReportsOfSavepoints(bo, removedSavepointIds);
            backupObjectService.removeSavepoints(bo, removedSavepointIds);
        } catch (Throwable t) {
            // database cleanup failed
            alerter.error(t);
            // false makes the caller skip the refresh and report only uuids that are absent on
            // storage.
            return false;
        }

        // Step 2: best-effort log file deletion and follow-up updates; failures here do not fail the removal.
        try {
            ransomwareScanLogStorageService.deleteLogFiles(removedScanLogs);
            // Read again after the savepoint rows were removed, so the name update sees the
            // remaining savepoints.
            bo = gr.reattach(bo);
            // Job custom state and the object's job name are touched only when the latest
            // savepoint was among those removed.
            if (containsLatest) {
                resetCustomStateInJobs(bo);
                updateBackupObjectName(bo);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
        return true;
    }

    // Update given backup object, update backup object federated repository member
    private void updateBackupObjectFederatedMember(final BackupObject bo) {
        // Errors are only alerted, so the removal continues.
        try {
            if (bo.getRepository() == null) return;

            gr.write(() -> {
                BackupObject backupObject = gr.reattach(bo);
                // Non-federated objects are left unchanged inside the write.
                if (!backupObject.getRepository().isFederatedRepository()) return;

                List<Savepoint> allSavepoint = backupObjectService.getSavepoints(backupObject);
                // Collects the distinct positive member ids that still hold savepoints of this
                // object.
                List<Long> actualRepositoryIdList = allSavepoint.stream()
                        .map(Savepoint::getActualRepositoryId)
                        .filter(actualRepositoryId -> actualRepositoryId > 0)
                        .distinct()
                        .collect(Collectors.toList());

                if (!backupObject.getFederatedRepositoryMembers().isEmpty()) {
                    // Members that no longer hold a savepoint are dropped, and members that do are
                    // added below. For example, members {1, 2} with savepoints on 2 and 3 become
                    // {2, 3}.
                    backupObject.getFederatedRepositoryMembers().removeIf(repoMember -> !actualRepositoryIdList.contains(repoMember.getId()));
                }
                List<Long> currentMembers = backupObject.getFederatedRepositoryMembers().stream().map(BackupRepository::getId).collect(Collectors.toList());
                for (Long repoId : actualRepositoryIdList) {
                    if (currentMembers.contains(repoId)) continue;
                    // this repo is not in the list, add it and resave
                    backupObject.getFederatedRepositoryMembers().add(gr.get(BackupRepository.class, repoId));
                }
                gr.save(backupObject);
            });
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    // Latest savepoint was removed, update BO job name and job uuid
    private void updateBackupObjectName(BackupObject bo) {
        // Failures are alerted and not rethrown.
        try {
            backupObjectService.updateJobNameAndJobUuid(bo);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Custom state is cleared only when exactly one job targets this object's vid and that job is
     * a backup, backup copy or file-level job.
     */
    private void resetCustomStateInJobs(BackupObject bo) throws JobServiceException {
        //found jobs which are targeting BO vid
        String targetVid = InventoryTypeService.toVid(bo);
        List<Job> sourceJobs = jobService.collectJobsByTargetVidList(new String[] {targetVid}, null);
        // No targeting job, or more than one, leaves every job untouched.
        if (sourceJobs.size() != 1) return;

        Job sourceJob = sourceJobs.get(0);
        if (!sourceJob.getType().equals(Job.TYPE.BACKUP) && !sourceJob.getType().equals(Job.TYPE.BACKUP_COPY) &&
                !sourceJob.getType().equals(Job.TYPE.FILE_LEVEL)) return;

        JobObject jobObject = jobService.getJobObjectFromTargetVid(sourceJob, targetVid);
        if (jobObject == null) return;
        // A job object without custom state needs no cleanup, and its children are not visited.
        if (jobObject.getCustomState() == null) return;

        // The utility cleanup runs before the state is set to null and saved, for the job object
        // and then for each child source object.
        jobOperationUtilityService.cleanupCustomState(sourceJob, jobObject);
        jobObject.setCustomState(null);
        gr.save(jobObject);

        //we need also process all dependant custom state
        List<? extends SourceObject> childSourceObjects = jobService.getChildrenFromParentSourceObject(jobObject);
        if (childSourceObjects.size() > 0) {
            for (SourceObject childSo : childSourceObjects) {
                jobOperationUtilityService.cleanupCustomState(sourceJob, childSo);
                childSo.setCustomState(null);
                gr.save(childSo);
            }
        }
    }

    /**
     * The first argument is the list of source jobs that depend on the savepoint. The second is
     * the first job that targets the object, or null. The third is true when no source job depends
     * on the savepoint.
     */
    @Transactional(readOnly = true)
    public OperationCheckResponse canRemove(BackupObject bo, Savepoint sp) throws BackupServiceException {
        try {
            GetDependentJobsResponse boResponse;
            // redundant savepoints of a federated repository are not blocked by jobs of the backup object
            if (sp.isFederatedRepositorySavepoint() &&
                    sp.getCheckState().isFederatedRedundantSavepoint()) {
                // Redundant savepoints of a federated repository skip the check for jobs that
                // target the backup object. Source jobs of the savepoint are still checked.
                boResponse = GetDependentJobsResponse.empty();
            } else {
                boResponse = jobService.getDependentJobs(GetDependentJobsRequest.create(bo, Job.FILTER_TYPE.ALL));
            }

            GetDependentJobsResponse spResponse = jobService.getDependentJobs(GetDependentJobsRequest.create(sp, Job.FILTER_TYPE.SOURCES));

            List<Job> jobsThatTarget = boResponse.getBlockingJobs();
            List<Job> dependantJobs = spResponse.getBlockingJobs();

            return new OperationCheckResponse(dependantJobs, jobsThatTarget.isEmpty() ? null : jobsThatTarget.get(0), dependantJobs.isEmpty());
        } catch (Throwable t) {
            // Every error, including unchecked ones, reaches the caller as a
            // BackupServiceException.
            throw new BackupServiceException(t);
        }
    }
}
