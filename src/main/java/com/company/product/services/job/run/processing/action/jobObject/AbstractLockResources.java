/*
 * Acquires and releases locks on the resources a job object works on: source items and replica VMs
 * through the hypervisor discovery service, and target repositories and their savepoints through
 * the backup service. It serves subclasses that act as both main-run and cleanup actions. Locks
 * kept across the main run live in the shared locks field, which runCleanupAfterMainRun releases
 * and clears, so cleanup must follow the run that filled it. Refused locks become retryable failed
 * responses with an alarm through hasFailed. Target-side locking releases any partial locks when a
 * step is refused or throws.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.LockSourceItemForProcessingRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError330;
import com.company.product.services.job.run.processing.action.jobObject.events.ReplicationWasStoppedAlarm;
import com.company.product.services.job.run.processing.action.jobObject.events.VmIsProcessedByOtherJobsAlarm;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractLockResources extends AbstractJobObjectAction implements SupportsMainJoRun, SupportsCleanupJoRun {
    @Autowired protected LockService lockService;
    @Autowired protected HypervisorDiscoveryService hypervisorDiscoveryService;
    @Autowired protected BackupService backupService;
    @Autowired protected JobService jobService;
    @Autowired protected JobExecutionService jobExecutionService;
    /**
     * Locks held between the main run and cleanup; runCleanupAfterMainRun unlocks them and sets
     * this to null, and a null value is skipped by cleanupLocks.
     */
    protected LockContainer locks;
    /**
     * Together with WAIT_TIME_MS this bounds retryLockWithStopCheck to 180 attempts with a 10 s
     * sleep after each, about 1800 s (30 minutes) of sleeping in total.
     */
    private static final int MAX_RETRIES = 180;
    private static final int WAIT_TIME_MS = 10 * 1000;

    /**
     * Builds the failed, retryable response for a refused lock and raises one alarm. The message
     * key depends on two things: whether the lock was on the source, and whether the first
     * blocking lock has a known owner. For example, a source lock blocked by a named owner gives
     * reason2 with that owner's name as the argument.
     */
    protected RunJobObjectActionResponse hasFailed(LockContainer failedLocks, boolean isSource, Job job, Identifiable sourceItem, Identifiable lockItem) {
        BlockingLockInfo blockingLockInfo = failedLocks.getFirstBlockingLockInfo();
        // A null blocking info and a blocking info without an owner are treated alike, so no owner
        // name is read in either case.
        boolean hasNoBlockingOwner = blockingLockInfo == null || blockingLockInfo.getLockOwner() == null;
        String key;
        if (hasNoBlockingOwner) {
            key = isSource ?
                    "services.jobrunner.jo.action.lock.reason1" : "services.jobrunner.jo.action.lock.reason3";
        } else {
            key = isSource ?
                    "services.jobrunner.jo.action.lock.reason2" : "services.jobrunner.jo.action.lock.reason4";
        }

        // The job-specific alarm is raised only when a source lock is held by an owner whose vid
        // is a job; every other case, including target locks, raises EventError330 with the short
        // blocking activity.
        if (isSource && blockingLockInfo != null && blockingLockInfo.getLockOwner() != null
                && InventoryUtils.is(ResourceConstants.TYPE.JOB, blockingLockInfo.getLockOwner().getOwnerVid())) {
            Job blockingJob = (Job) InventoryUtils.getExisting(gr, blockingLockInfo.getLockOwner().getOwnerVid());
            alarm(new VmIsProcessedByOtherJobsAlarm(job, blockingJob.getName(), sourceItem, describe(job, InventoryTypeService.toVid(sourceItem))));
        } else {
            alarm(new EventError330(job, sourceItem, lockItem, LockUtils.getShortBlockingActivity(failedLocks), describe(job, InventoryTypeService.toVid(sourceItem))));
        }

        return RunJobObjectActionResponse.failed().setCanRetry(true)
                .setReason(Lang.get(key, new Object[]{hasNoBlockingOwner ? null : blockingLockInfo.getLockOwner().getName()}));
    }

    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        // Any Throwable is reported and turned into a retryable failed response instead of
        // escaping the action.
        try {
            cleanupLocks(locks);
            // Cleared only after a successful unlock, so a repeated cleanup does not unlock the
            // same container twice, while a failed unlock leaves the locks in place for a retry.
            locks = null;
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Null entries are skipped, so callers can pass containers for steps that never got a lock.
     */
    protected void cleanupLocks(LockContainer... locks) {
        for (LockContainer lock : locks) {
            if (lock != null) {
                lockService.unlock(lock);
            }
        }
    }

    /**
     * Locks a source item for this owner with the lock bound to the current thread; the exclusive
     * flag is passed through unchanged, so callers choose between shared and exclusive access.
     */
    protected LockContainer lockSourceItem(final Job job, final LockOwner owner,
                                           final Identifiable sourceItem, boolean exclusive, LockingConstants.LOCK_REASON lockReason)
            throws HypervisorDiscoveryServiceException {
        return hypervisorDiscoveryService.lockSourceItemForProcessing(new LockSourceItemForProcessingRequest()
                .setBindToThread(true)
                .setLockOwner(owner)
                .setSourceObject(sourceItem)
                .setExclusive(exclusive)
                .setLockReason(lockReason));
    }

    /**
     * Locks a replica VM exclusively for a recovery run. If it is refused because a job holds it
     * for a replication run, that replication is stopped and the lock is retried. Any other
     * refusal returns the refused container so the caller can report it.
     */
    protected LockContainer lockReplicaForRecoveryVm(final Job job, final LockOwner owner, VirtualMachine replicaVm)
                 throws Exception {
        LockSourceItemForProcessingRequest request = new LockSourceItemForProcessingRequest()
                .setBindToThread(true)
                .setLockOwner(owner)
                .setSourceObject(replicaVm)
                .setExclusive(true)
                .setLockReason(LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN);

        LockContainer replicaLocks = hypervisorDiscoveryService.lockSourceItemForProcessing(request);
        if (replicaLocks.areAllGranted()){
            return replicaLocks;
        }
        BlockingLockInfo blockingLockInfo = replicaLocks.getFirstBlockingLockInfo();
        if (blockingLockInfo != null && blockingLockInfo.getLockOwner() != null
                && InventoryUtils.is(ResourceConstants.TYPE.JOB, blockingLockInfo.getLockOwner().getOwnerVid())
                && LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN.equals(blockingLockInfo.getLockReason())) {
            Job replicationJob = gr.get(Job.class, blockingLockInfo.getLockOwner().getId());
            String sourceVid;
            // Real-time replica failover jobs map the replica back to its source through the
            // real-time replication mapping; all other job types use the regular mapping.
            if (job.getType() == Job.TYPE.REAL_TIME_REPLICA_FAILOVER){
                sourceVid = jobService.getRealtimeReplicationSourceVidFromTargetVid(InventoryTypeService.toVid(replicaVm));
            }
            else {
                sourceVid = jobService.getReplicationSourceVidFromTargetVid(InventoryTypeService.toVid(replicaVm));
            }
            Identifiable sourceItem = (Identifiable) InventoryUtils.getExisting(gr, sourceVid);
            notification( new ReplicationWasStoppedAlarm(replicationJob, job, sourceItem, replicaVm, describe(job)));
            // The replaced container may still be refused if the replication did not release the
            // replica before the timeout.
            replicaLocks = stopReplicationAndLockReplica(replicationJob, sourceVid, request);
        }
        return replicaLocks;
    }

    /**
     * Stops the replication only for the given source vid, then re-requests the same replica lock
     * every 5 s. Each refused attempt is unlocked before the next one. Because the loop exits only
     * when waited exceeds 600000 ms, the last attempt happens at 605000 ms (the 121st try), and
     * that container is returned even if refused.
     */
    private LockContainer stopReplicationAndLockReplica(Job replicationJob, String sourceVid, LockSourceItemForProcessingRequest replicaLockRequest)
    throws Exception{
        int stopJobWaitTimeout = 600 * 1000;
        jobExecutionService.stopJob(replicationJob, JobRunTask.STOP_TYPE.SPECIFIC, new String[]{sourceVid},
                JobRunTask.STOP_REASON.SITE_RECOVERY_FAILOVER_ACTION, Lang.toKey("services.jobrunner.jo.action.lock.stop.reason2"));
        long waited = 0;
        int waitTimePerIteration = 5000;
        while (true) {
            Thread.sleep(waitTimePerIteration);
            waited += waitTimePerIteration;
            LockContainer replicaLocks = hypervisorDiscoveryService.lockSourceItemForProcessing(replicaLockRequest);
            if (replicaLocks.areAllGranted() || waited > stopJobWaitTimeout) {
                return replicaLocks;
            }
            lockService.unlock(replicaLocks);
        }
    }

    /**
     * Same as the five-argument overload with targetMemberChanged set to false.
     */
    protected Pair<LockContainer, Identifiable> lockTargetBo(final SourceObject sourceObject, final String targetStorageVid, final LockOwner owner,
                                                             LockingConstants.LOCK_REASON lockReason) throws BackupServiceException {
        return lockTargetBo(sourceObject, targetStorageVid, owner, lockReason, false);
    }

    /**
     * Locks the target repository and then, when the source has a target backup object, the
     * savepoints chosen by repository type. The pair returns the resulting container together with
     * the item it concerns. On refusal, that item is the repository or backup object that was
     * refused, ready to pass to hasFailed as the lock item. On success, it is the most specific
     * item locked.
     */
    protected Pair<LockContainer, Identifiable> lockTargetBo(final SourceObject sourceObject, final String targetStorageVid, final LockOwner owner,
                                                             LockingConstants.LOCK_REASON lockReason, final boolean targetMemberChanged) throws BackupServiceException {
        // Single-element holders record the lock held so far and its item; the catch block unlocks
        // whatever the holder contains at the moment of failure.
        final LockContainer[] finalLocks = new LockContainer[1];
        final Identifiable[] lockItem = new Identifiable[1];
        try {
            final BackupRepository targetStorage = (BackupRepository) InventoryUtils.getExisting(gr, targetStorageVid);
            final LockContainer targetStorageLock = backupService.lockBackupRepositoryForProcessing(targetStorage, owner, false, true, lockReason);
            if (!targetStorageLock.areAllGranted()) {
                return new ImmutablePair<>(targetStorageLock, targetStorage);
            }
            finalLocks[0] = targetStorageLock;
            lockItem[0] = targetStorage;

            if (sourceObject.getTargetVid() != null) {
                final BackupObject targetItem = (BackupObject) InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
                LockContainer targetSpLocks;
                // For SaaS repositories every savepoint of the backup object is locked. The
                // savepoints are read and reattached inside gr.readAndReturn before any locking
                // starts.
                if (BackupRepository.DATA_STORAGE_TYPE.SAAS_REPOSITORY.equals(targetStorage.getDataStorageType())) {
                    List<Savepoint> savepoints = (List<Savepoint>) gr.readAndReturn(new ExecuteAndReturnClosure() {
                        @Override
                        @SuppressWarnings("unchecked")
                        public <T> T execute() {
                            BackupObject bo = gr.reattach(targetItem);
                            return (T) bo.getSavepoints().stream()
                                    .map(sp -> gr.reattach(sp))
                                    .collect(Collectors.toList());
                        }
                    });
                    List<LockContainer> locks = new ArrayList<>(savepoints.size());
                    try {
                        for (Savepoint savepoint : savepoints) {
                            locks.add(backupService.lockSavepointForProcessing(savepoint, targetItem, owner, false, true, lockReason));
                        }
                    } catch (Throwable t) {
                        // Releases the savepoint locks taken before the exception, then rethrows;
                        // the outer catch releases the repository lock.
                        unlockAll(locks);
                        throw t;
                    }
                    // When the merged result is not fully granted, all individual savepoint
                    // containers are unlocked here, and the repository lock is released below.
                    targetSpLocks = LockContainer.mergeSuccessfulLocks(locks.toArray(new LockContainer[0]));
                    if (!targetSpLocks.areAllGranted()) {
                        unlockAll(locks);
                    }
                } else if (targetMemberChanged) {
                    targetSpLocks = lockTargetMemberHead(targetItem, targetStorage, owner, lockReason);
                } else {
                    Pair<BackupObject, Savepoint> pair = (Pair<BackupObject, Savepoint>) gr.readAndReturn(new ExecuteAndReturnClosure() {
                        @Override
                        @SuppressWarnings("unchecked")
                        public <T> T execute() throws Exception {
                            BackupObject bo = gr.reattach(targetItem);
                            return (T) new ImmutablePair<>(bo, bo.getLastSavepoint());
                        }
                    });
                    final BackupObject bo = pair.getOne();
                    final Savepoint sp = pair.getTwo();
                    // NAS sources and file-level backups lock the savepoint exclusively; all other
                    // sources lock it shared.
                    final boolean lockExclusively = bo.getHvType().equals(CommonConstants.HvType.NAS) || bo.getSourceType().equals(BackupObject.SOURCE_TYPE.FILE_LEVEL);
                    targetSpLocks = backupService.lockSavepointForProcessing(sp, targetItem, owner, lockExclusively, true, lockReason);
                }
                // A refused savepoint lock releases the already granted repository lock, so the
                // caller holds nothing from this call.
                if (!targetSpLocks.areAllGranted()) {
                    lockService.unlock(targetStorageLock);
                    return new ImmutablePair<>(targetSpLocks, targetItem);
                }
                // On full success one merged container holds both the repository and savepoint
                // locks, so a single unlock releases everything.
                finalLocks[0] = LockContainer.mergeSuccessfulLocks(targetStorageLock, targetSpLocks);
                lockItem[0] = targetItem;
            }
            return new ImmutablePair<>(finalLocks[0], lockItem[0]);
        } catch (Throwable t) {
            // Releases the repository or merged lock recorded so far and wraps the cause, so
            // callers only see BackupServiceException.
            lockService.unlock(finalLocks[0]);
            throw new BackupServiceException(t);
        }
    }

    /**
     * Locks the savepoints in the member's head. An empty head locks the backup object itself as
     * shared. The first refused savepoint releases the ones already granted and its container is
     * returned. Afterwards the head is read again, and if new savepoints appeared, everything is
     * released and an empty container without blocking info is returned.
     */
    private LockContainer lockTargetMemberHead(final BackupObject targetItem, final BackupRepository member, final LockOwner owner,
                                               LockingConstants.LOCK_REASON lockReason) throws Exception {
        Pair<BackupObject, List<Savepoint>> head = readTargetMemberHead(targetItem, member.getId());
        if (head.getTwo().isEmpty()) {
            return lockService.lock(List.of(LockRequest.shared(targetItem, owner, true, lockReason)), null);
        }
        BackupObject bo = head.getOne();
        // Same NAS or file-level rule as in lockTargetMemberHead's caller: those sources lock each
        // savepoint exclusively.
        final boolean lockExclusively = bo.getHvType().equals(CommonConstants.HvType.NAS) || bo.getSourceType().equals(BackupObject.SOURCE_TYPE.FILE_LEVEL);
        List<LockContainer> granted = new ArrayList<>();
        try {
            for (Savepoint sp : head.getTwo()) {
                LockContainer spLock = backupService.lockSavepointForProcessing(sp, targetItem, owner, lockExclusively, true, lockReason);
                if (!spLock.areAllGranted()) {
                    unlockAll(granted);
                    return spLock;
                }
                granted.add(spLock);
            }
            // the head may have changed while locking; give up if new savepoints appeared
            Set<Long> lockedIds = toIds(head.getTwo());
            Pair<BackupObject, List<Savepoint>> newHead = readTargetMemberHead(targetItem, member.getId());
            // Example: locked ids {7, 5} and a new head {9, 7} fail the check because 9 was not
            // locked; a new head {7} passes.
            if (!lockedIds.containsAll(toIds(newHead.getTwo()))) {
                unlockAll(granted);
                return new LockContainer(Collections.emptyList(), null);
            }
            return LockContainer.mergeSuccessfulLocks(granted.toArray(new LockContainer[0]));
        } catch (Throwable t) {
            unlockAll(granted);
            throw t;
        }
    }

    /**
     * Reattaches the backup object inside gr.readAndReturn so its savepoints can be read, and
     * returns it with its head on the given member.
     */
    private Pair<BackupObject, List<Savepoint>> readTargetMemberHead(final BackupObject targetItem, final Long memberId) throws Exception {
        return (Pair<BackupObject, List<Savepoint>>) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                BackupObject bo = gr.reattach(targetItem);
                return (T) new ImmutablePair<>(bo, getMemberHead(bo.getSavepoints(), memberId));
            }
        });
    }

    /**
     * Scans from the end of the list toward the start and collects savepoints whose actual
     * repository equals memberId. It stops after the first match that is neither in a
     * federated-invalid state nor pending removal, and that match is included. Example: for member
     * 1 and [A(1, usable), B(2), C(1, pending removal)], the result is [C, A]. With no usable
     * match, every matching savepoint is returned; a null list gives an empty list.
     */
    static List<Savepoint> getMemberHead(@N List<Savepoint> savepoints, Long memberId) {
        List<Savepoint> head = new ArrayList<>();
        if (savepoints == null) {
            return head;
        }
        // walk back from the newest savepoint of the member up to the first usable one
        for (int i = savepoints.size() - 1; i >= 0; i--) {
            Savepoint sp = savepoints.get(i);
            // Objects.equals lets a null memberId match savepoints whose actual repository id is
            // also null.
            if (Objects.equals(sp.getActualRepositoryId(), memberId)) {
                head.add(sp);
                if (!sp.getCheckState().isFederatedRepositoryInvalidState()
                        && !sp.isPendingRemoval()) {
                    return head;
                }
            }
        }
        return head;
    }

    /**
     * Ids of the given savepoints; duplicates collapse, so only set membership is compared.
     */
    private static Set<Long> toIds(List<Savepoint> savepoints) {
        return savepoints.stream().map(Savepoint::getId).collect(Collectors.toSet());
    }

    private void unlockAll(List<LockContainer> lockContainers) {
        for (LockContainer lockContainer : lockContainers) {
            lockService.unlock(lockContainer);
        }
    }

    /**
     * Repeats the supplied lock while the first blocking lock's reason is
     * DISCOVER_BACKUP_REPOSITORY, sleeping 10 s between attempts. Each new attempt first releases
     * the previous container. The loop stops on any other outcome, on a stop request, on
     * interruption, or after 180 attempts, and the last container is returned still held.
     */
    protected LockContainer retryLockWithStopCheck(Supplier<LockContainer> lockSupplier, RunJobObjectActionRequest request) {
        LockContainer lockContainer = null;
        int retries = 0;
        while (retries < MAX_RETRIES) {
            if (lockContainer != null) {
                lockService.unlock(lockContainer);
            }
            lockContainer = lockSupplier.get();
            // A null blocking info and any other blocking reason both end the loop at once, so
            // only repository discovery is waited out.
            if (lockContainer.getFirstBlockingLockInfo() == null || lockContainer.getFirstBlockingLockInfo().getLockReason() != LockingConstants.LOCK_REASON.DISCOVER_BACKUP_REPOSITORY) {
                break;
            }
            if (request.getContext().isStopped()) {
                break;
            }
            try {
                Thread.sleep(WAIT_TIME_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns the last container unreleased, leaving
                // it to the caller.
                Thread.currentThread().interrupt();
                return lockContainer;
            }
            retries++;
            alerter.info("Retrying to lock the target storage. Attempt #" + retries);
        }
        return lockContainer;
    }
}
