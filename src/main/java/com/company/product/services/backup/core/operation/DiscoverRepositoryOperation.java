/*
 * Discovers or refreshes a backup repository and records the outcome as repository state, alarms
 * and events. run checks that the repository is ready and attached, then locks it through
 * lockForDiscovery, where the type actually locked decides refresh versus full discovery. It then
 * either calls doDiscovery for a single repository or doRefreshFederatedRepository for a federated
 * one, which walks the members one by one or, for job FI parents, concurrently on virtual threads
 * bounded by a semaphore and stopped by a failure breaker. doDiscovery registers an operation,
 * marks the repository UPDATING, calls the discovery service and settles the state as OK, out of
 * space or error. Failures mark repositories INACCESSIBLE where the rules allow and raise alarms,
 * and locks and registered operations are released in finally blocks.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.backup.core.FiJobRepositoryService;
import com.company.product.services.backup.core.call.AutoResizeRepositoryRequest;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.event.AbstractFiJobRepositoryEvent;
import com.company.product.services.backup.core.event.AzureBackupRepositoryHasPageBlobTypeAlarm;
import com.company.product.services.backup.core.event.BackupRepositoryUpdateFailedAlarm;
import com.company.product.services.backup.core.event.BackupRepositoryUpdateStartedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryUpdatedEvent;
import com.company.product.services.backup.core.event.EventError365;
import com.company.product.services.backup.core.event.FiJobRepository001Error;
import com.company.product.services.backup.core.event.FiJobRepository002Error;
import com.company.product.services.backup.core.event.FiJobRepository007Error;
import com.company.product.services.backup.core.exception.BackupRepositoryDetachedException;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.operations.DiscoveryOperation;
import com.company.product.services.backup.discovery.BackupDiscoveryServiceException;
import com.company.product.services.backup.discovery.BackupDiscoveryUtils;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.RepositoryServiceException;
import com.company.product.services.backup.repository.call.UpdateRepositoryStateRequest;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean under an explicit name whose only public entry point is run; the other methods are
 * helpers for the single and federated discovery paths and use services inherited from the parent
 * class.
 */
@Component("DiscoverRepositoryOperation")
public class DiscoverRepositoryOperation extends AbstractRepositoryDiscoveryOperation {

    /**
     * Used only in doDiscovery, to auto-resize an Amazon EBS repository after a successful full
     * discovery, before it is refreshed once more.
     */
    @Autowired
    private AutoResizeRepositoryOperation autoResizeRepositoryOperation;

    /**
     * Used only in doDiscovery, to import FI job repositories after a successful full discovery
     * when shouldImportFiJobBabyRepository allows it.
     */
    @Autowired
    private FiJobRepositoryService fiJobRepositoryService;

    /**
     * Wraps each concurrent member task so it runs with the BasicAccountInfo created once in
     * refreshFiMembersConcurrently before any task is submitted.
     */
    @Autowired
    private RunAsService runAsService;

    /**
     * The early returns happen before the try block, so a repository that is not ready, has
     * pending changes or is detached is skipped with no lock, no alarm and no exception.
     */
    public void run(DiscoverBackupRepositoryRequest request) throws BackupServiceException, BackupObjectServiceException, RepositoryServiceException {
        // Starts as null so the catch block can tell a failure that happened before any lock was
        // obtained from one that happened later; finally passes it to unlock on every path through
        // the try.
        LockContainer lock = null;
        BackupRepository br = gr.reattach(request.getBr());
        if (br.isNotReadyForUse()) {
            return;
        }
        if (br.getStateInfo().getChangeStatus().hasChanges() || !br.getStateInfo().getAttached()) {
            return;
        }
        boolean silent = request.isSilent();
        try {
            alerter.l7info("services.backup.repo.discovery.start", request.getInitiator(), silent, request.isIgnoreDetached(), request.isSkipOnLockFail(), String.valueOf(br));
            // A job FI repository passes useSharedLock as true, so even a FULL discovery takes a
            // shared lock instead of an exclusive one.
            Pair<LockContainer, DiscoverBackupRepositoryRequest.DISCOVERY_TYPE> lockingResponse = lockForDiscovery(br, request.getDiscoveryType(), request.getDiscoveryFallbackType(), br.isFiJobRepository());
            lock = lockingResponse.getOne();
            // Refresh mode follows the type that was actually locked, not the one requested: for
            // example, a FULL primary that fails to lock followed by a granted REFRESH fallback
            // runs the refresh path.
            boolean isRefresh = lockingResponse.getTwo().equals(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.REFRESH);
            br = gr.reattach(br);
            if (br.isFederatedRepository()) {
                doRefreshFederatedRepository(lock, br, isRefresh, silent, request);
            } else {
                // Passes a null progress listener, so doDiscovery creates its own, and passes
                // false for the job FI flags; this is the only call that forwards the request's
                // clearOutOfSpaceOnSuccess, since member discoveries always pass false.
                doDiscovery(br, isRefresh, request.isIgnoreDetached(), silent, request.getInitiator(),
                        request.getPreferredErrorTarget(), request.isIgnoreAzurePageBlobRepositoryAlarm(), false,
                        null, false, null,
                        request.isClearOutOfSpaceOnSuccess());
                if (br.isFederatedRepositoryMember()) {
                    // whenever an MMR member is discovered, update MMR's state
                    updateFederatedRepositoryState(br);
                }
            }
        } catch (Throwable t) {
            // cannotLock needs both a LockServiceException and a lock that is missing or not
            // granted, so a lock error raised after the lock was granted is handled as a normal
            // failure.
            boolean cannotRegister = t instanceof DuplicateOperationException;
            boolean cannotLock = (lock == null || lock.notGranted()) && t instanceof LockServiceException;
            // A duplicate operation or a failed lock ends quietly only when the request allows
            // skipping; otherwise it goes through the full failure handling below.
            if ((cannotRegister || cannotLock) && request.isSkipOnLockFail()) {
                return;
            }
            // A detached failure leaves the state unchanged, and a federated parent is never
            // marked directly here; its state is recomputed by updateFederatedRepositoryState
            // below.
            if (!br.isFederatedRepository() && !(t instanceof BackupRepositoryDetachedException)) {
                // if failed to discover a member, report it as inaccessible
                markInaccessibleUnlessOutOfSpace(br, t);
            }
            if (br.isFederatedRepositoryMember() || br.isFederatedRepository()) {
                // whenever an MMR member is discovered, update MMR's state
                updateFederatedRepositoryState(br);
            }
            // The alarm becomes transient when the request is silent or the error is itself
            // silent; for example, the BackupServiceException that doDiscovery throws for a non-OK
            // result is marked silent, so its alarm is transient.
            boolean keepSilence = silent || (t instanceof BackupServiceException && ((BackupServiceException)t).isSilent());
            alerter.alarmError(EventConstants.SOURCE.BACKUP,
                    new BackupRepositoryUpdateFailedAlarm(br, t).setTransient(keepSilence));
            // Every failure that is not skipped reaches the caller wrapped in a new
            // BackupServiceException, even one that already was a BackupServiceException.
            throw new BackupServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * The quota check works on the reattached repository; otherwise the repository is marked
     * INACCESSIBLE, and an allocated repository also updates its master tenant's copy while
     * keeping its current attached flag.
     */
    void markInaccessibleUnlessOutOfSpace(BackupRepository br, Throwable t) throws RepositoryServiceException {
        if (BackupDiscoveryUtils.isHandledQuotaRefusal(gr.reattach(br), t)) {
            return; // no need to mark INACCESSIBLE as quota was exceeded
        }
        UpdateRepositoryStateRequest stateRequest = new UpdateRepositoryStateRequest(br, Stateful.STATE.INACCESSIBLE);
        repositoryService.updateRepositoryState(stateRequest);
        if (br.isAllocatedRepository()) {
            repositoryService.updateMasterRepositoryState(br.getMasterTenantVid(), new UpdateRepositoryStateRequest(br, Stateful.STATE.INACCESSIBLE, br.getStateInfo().getAttached()));
        }
    }

    /**
     * Errors from registering the unique operation or updating state propagate to run, where a
     * DuplicateOperationException can be skipped when the request allows it. The parent ends OK
     * when at least one member succeeds and INACCESSIBLE otherwise, so a parent with no members,
     * or with every member skipped, ends INACCESSIBLE.
     */
    private void doRefreshFederatedRepository(LockContainer lock, BackupRepository federatedRepository,
                                              boolean isRefresh, boolean silent, DiscoverBackupRepositoryRequest request)
            throws BackupServiceException, DuplicateOperationException, RepositoryServiceException {
        // Guard: a non-federated repository returns here with no operation, no progress and no
        // state change.
        if (!federatedRepository.isFederatedRepository()) {
            return;
        }
        Operation operation = null;
        try {
            // When silent, no start event is passed, so the progress listener announces nothing.
            ProgressListener pl = getProgressListener(silent ? null :
                            new BackupRepositoryUpdateStartedEvent(federatedRepository),
                    federatedRepository, PlatformEventConstants.TYPE.EVENT, null);
            operation = new DiscoveryOperation(Lang.get("services.backup.operation.refresh", federatedRepository.getName()), pl);
            // Registration is unique per repository vid, so a second refresh of the same federated
            // repository fails here while the first is still running.
            operationService.registerUnique(InventoryTypeService.toVid(federatedRepository), operation);
            updateRepositoryState(federatedRepository);
            // The first 10 percent covers setup; the members share the remaining 90.
            pl.report(10);
            List<BackupRepository> repositoryMembers = backupService.getAllFederatedRepositoryMember(federatedRepository);
            // Snapshot of duplicated backup objects taken before the members are refreshed;
            // handleDuplicatedBackupObjects compares against it afterwards so that only newly
            // created duplicates raise an alarm.
            List<BackupObject> duplicatedBackupObjects = getDuplicatedBackupObjects(federatedRepository);
            // Integer share of the remaining 90 percent per member: 4 members get 22 each, 88 in
            // total, and 7 members get 12 each; an empty list gets 90, although the loop then
            // never runs.
            int progressIncrement = repositoryMembers.isEmpty() ? 90 : 90 / repositoryMembers.size();
            int fiRelatedFailureCount = 0;
            int processedIndex = 0;
            boolean hasSuccessfulDiscovery = false;
            boolean isRelatedToFiJobRepo = federatedRepository.isFiJobRepository();
            // last repository response code
            REPOSITORY_RESULT[] lastResult = new REPOSITORY_RESULT[]{REPOSITORY_RESULT.OK};
            List<AbstractFiJobRepositoryEvent.FailedMember> failedFiMembers = new ArrayList<>();

            // Job federated repositories are refreshed concurrently when the configured concurrency allows it
            // and a parent slot is free; everything else goes through the sequential loop below.
            int concurrency = resolveJobFiConcurrency();
            long membersRefreshStart = System.currentTimeMillis();
            // tryAcquire does not block: when no parent slot is free, the job FI parent is
            // refreshed by the sequential loop instead, and the slot is given back in the finally
            // below once the concurrent refresh ends.
            boolean fiConcurrent = isRelatedToFiJobRepo && concurrency > 1
                    && FI_CONCURRENT_PARENT_SLOTS.tryAcquire();
            if (fiConcurrent) {
                try {
                    // The concurrent path fills failedFiMembers itself and returns whether any
                    // member succeeded.
                    hasSuccessfulDiscovery = refreshFiMembersConcurrently(lock, federatedRepository, repositoryMembers,
                            request, isRefresh, silent, pl, failedFiMembers, concurrency);
                } finally {
                    FI_CONCURRENT_PARENT_SLOTS.release();
                }
            } else {
            for (BackupRepository br : repositoryMembers) {
                // Incremented before any continue, so it counts the members reached, the current
                // one included; if the breaker trips on the third of five members, processedIndex
                // is 3 and only indexes 3 and 4 are marked below.
                processedIndex++;
                // Reset for every member so a code left by an earlier member is never reported as
                // this member's result.
                lastResult[0] = REPOSITORY_RESULT.OK;
                LockContainer lockBr = null;
                // Each member gets a sub-listener spanning its own share, from the parent's
                // current progress up to that value plus progressIncrement.
                ProgressListener memberPl = pl.withSpan(pl.getCurrentProgress(), pl.getCurrentProgress() + progressIncrement);
                memberPl.report(10);
                try {
                    // skip detached members unless ignoreDetached is set or the parent is an attached job FI repository
                    if (!shouldProcessRepository(br, federatedRepository, request.isIgnoreDetached())) {
                        continue;
                    }
                    if (shouldSkipRedundantFiJobRepositoryMember(br, federatedRepository)) {
                        continue;
                    }
                    // ignore when an attached job federated repository is being refreshed
                    // or when the request contains ignore detached
                    boolean ignoreDetached = request.isIgnoreDetached()
                            || (!br.getStateInfo().getAttached() && federatedRepository.getStateInfo().getAttached());
                    // Assigned inside the try so that the catch can see whether the member lock
                    // was obtained.
                    lockBr = acquireLockIfNeeded(br, federatedRepository, request);
                    // job FI members are discovered silently
                    doDiscovery(br, isRefresh, ignoreDetached, silent || br.isFiJobRepositoryMember(), request.getInitiator(),
                            request.getPreferredErrorTarget(), request.isIgnoreAzurePageBlobRepositoryAlarm(), br.isFiJobRepository(), memberPl,
                            federatedRepository.getStateInfo().getAttached(), lastResult,
                            false);
                    // Set only when doDiscovery returns normally, which also includes a quota
                    // refusal that leaves the repository usable.
                    hasSuccessfulDiscovery = true;
                    // reset the count when a successful discovery happens
                    fiRelatedFailureCount = 0;
                } catch (Throwable t) {
                    boolean cannotRegister = t instanceof DuplicateOperationException;
                    // Only FI-related parents treat an ungranted member lock this way; the member
                    // then gets only a blocking-activity warning and is neither recorded as failed
                    // nor counted by the breaker.
                    boolean cannotLock = isRelatedToFiJobRepo && t instanceof LockServiceException && (lockBr == null || lockBr.notGranted());
                    if (cannotLock) {
                        alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new FiJobRepository001Error(
                                AbstractFiJobRepositoryEvent.ACTION_TYPE.REFRESH, federatedRepository, br, getBlockingActivityMessage(t)));
                        continue;
                    }
                    // Without skipOnLockFail, a duplicate operation still raises the failure alarm
                    // below but never changes the member's state.
                    if (cannotRegister && request.isSkipOnLockFail()) {
                        continue;
                    }
                    boolean isDetachedException = t instanceof BackupRepositoryDetachedException;
                    // A member is marked INACCESSIBLE only when the parent lock exists and the
                    // failure is neither detached, nor a duplicate, nor from a job FI repository
                    // member.
                    boolean shouldUpdateRepoState = lock != null && !isDetachedException && !cannotRegister && !br.isFiJobRepository();
                    if (shouldUpdateRepoState) {
                        try {
                            repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br, Stateful.STATE.INACCESSIBLE));
                        } catch (RepositoryServiceException e) {
                            // A failed state write is only logged, so the alarm and the FI
                            // bookkeeping below still run.
                            alerter.error(e);
                        }
                    }
                    // if silent flag received in the request then from the caller then use that
                    boolean keepSilence = silent || (t instanceof BackupServiceException && ((BackupServiceException) t).isSilent());
                    alerter.alarmError(EventConstants.SOURCE.BACKUP,
                            new BackupRepositoryUpdateFailedAlarm(br, t).setTransient(keepSilence));
                    if (isRelatedToFiJobRepo) {
                        // The reason comes from the result code doDiscovery recorded in
                        // lastResult, with the exception's description as the fallback when that
                        // code has no alert text.
                        String reason = getRepositoryResponseAlertText(br, new RepositoryCallResponse(lastResult[0], false));
                        if (reason == null) {
                            reason = Utils.getDescription(t);
                        }
                        failedFiMembers.add(new AbstractFiJobRepositoryEvent.FailedMember(br.getPath(), reason));
                        // Only result-checking errors add to the count and any other failure
                        // resets it, so the breaker counts consecutive result-checking failures.
                        if (isFiRepositoryResultCheckingError(lastResult[0])) {
                            fiRelatedFailureCount++;
                            // stop once too many consecutive result-checking failures happen
                            if (shouldStopFiRepositoryMaintenance(fiRelatedFailureCount)) {
                                // set all remaining child INACCESSIBLE
                                // break the current loop
                                for (int i = processedIndex; i < repositoryMembers.size(); i++) {
                                    try {
                                        // Each remaining member is marked on its own; a member
                                        // whose update fails is logged and the rest are still
                                        // marked.
                                        repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(repositoryMembers.get(i), Stateful.STATE.INACCESSIBLE));
                                    } catch (RepositoryServiceException e) {
                                        alerter.error(e);
                                    }
                                }
                                // Leaves the member loop only; the parent's state, the duplicate
                                // check and the alarms below still run.
                                break;
                            }
                        } else {
                            fiRelatedFailureCount = 0;
                        }
                    }
                } finally {
                    try {
                        // Reports 100 before unlocking, in nested finally blocks, so the member
                        // lock is released even when reporting throws.
                        memberPl.report(100);
                    } finally {
                        if (lockBr != null) {
                            lockService.unlock(lockBr);
                        }
                    }
                }
            }
            }
            // member-loop duration, labelled "<strategy>-<mode>"
            alerter.l7info("services.backup.fi.timing",
                    federatedRepository.getName(),
                    (fiConcurrent ? "concurrency-" + concurrency : "sequential") + "-"
                            + (isRefresh ? "refresh" : "full"),
                    repositoryMembers.size(),
                    System.currentTimeMillis() - membersRefreshStart);
            // Reported before the state is finalized, so the parent's listener completes even if
            // the state update below throws.
            pl.report(100);
            // For example, three members where all fail, or where all are skipped, give
            // INACCESSIBLE; one success among them gives OK.
            finalizeRepositoryState(federatedRepository, hasSuccessfulDiscovery);
            handleDuplicatedBackupObjects(federatedRepository, duplicatedBackupObjects);
            // failedFiMembers is filled only for job FI parents; FiJobRepository002Error reports a
            // partial failure and FiJobRepository007Error a refresh in which no member succeeded.
            if (!failedFiMembers.isEmpty()) {
                if (hasSuccessfulDiscovery) {
                    alerter.alarmError(EventConstants.SOURCE.BACKUP, new FiJobRepository002Error(
                            AbstractFiJobRepositoryEvent.ACTION_TYPE.REFRESH, federatedRepository, failedFiMembers).setTransient(false));
                } else {
                    alerter.alarmError(EventConstants.SOURCE.BACKUP, new FiJobRepository007Error(
                            AbstractFiJobRepositoryEvent.ACTION_TYPE.REFRESH, federatedRepository, failedFiMembers).setTransient(false));
                }
            }
            // when it's a Federated Repository for job, only send Updated event if a member discovery succeeded
            if (!isRelatedToFiJobRepo || hasSuccessfulDiscovery) {
                // operation is never null here, because it is assigned before registration and
                // before any member is processed.
                alerter.eventInfo(EventConstants.SOURCE.BACKUP, new BackupRepositoryUpdatedEvent(
                        federatedRepository, operation.getDurationSeconds()).setTransient(silent));
            }
        } finally {
            if (operation != null) {
                // operation is assigned before registerUnique is called, so it is set whenever the
                // catch path of registration is reached.
                operationService.unregister(operation);
            }
        }
    }

    /**
     * Refreshes the members of a job federated repository concurrently, each on its own virtual thread under a
     * shared repair lease, with at most {@code concurrency} members running at once. New members are no longer
     * submitted once {@link #shouldStopFiRepositoryMaintenance} reports too many result-checking failures; the
     * remaining members are then marked inaccessible.
     *
     * @return true if at least one member discovered successfully.
     */
    private boolean refreshFiMembersConcurrently(LockContainer lock, BackupRepository federatedRepository,
                                                 List<BackupRepository> repositoryMembers,
                                                 DiscoverBackupRepositoryRequest request, boolean isRefresh, boolean silent,
                                                 ProgressListener pl, List<AbstractFiJobRepositoryEvent.FailedMember> failedFiMembersOut,
                                                 int concurrency) {
        // Start time of the whole concurrent phase, used only in the completion log.
        long concurrencyStart = System.currentTimeMillis();
        final int total = repositoryMembers.size();
        // snapshot of the request and parent values needed by the member tasks
        final boolean fedAttached = federatedRepository.getStateInfo().getAttached();
        final boolean reqIgnoreDetached = request.isIgnoreDetached();
        // the member tasks load the parent again by id
        final Long parentId = federatedRepository.getId();
        final AbstractRequest.INITIATOR initiator = request.getInitiator();
        final AbstractRequest.ERROR_TARGET errorTarget = request.getPreferredErrorTarget();
        final boolean ignoreAzureAlarm = request.isIgnoreAzurePageBlobRepositoryAlarm();
        // Tasks use this exactly like the sequential branch uses the parent lock: a failed member
        // is marked INACCESSIBLE only when the parent lock exists.
        final boolean hasLock = lock != null;

        // progress already reported before the members start
        final int base = 10;
        // Set by any task that finishes doDiscovery; once set it is never cleared, so one success
        // is enough for the method to return true.
        final AtomicBoolean anySuccess = new AtomicBoolean(false);
        // Counts tasks that hold a lease and are inside doDiscovery; peakInFlight records its
        // highest value for the completion log.
        final AtomicInteger inFlight = new AtomicInteger(0);
        final AtomicInteger peakInFlight = new AtomicInteger(0);
        // Total count of result-checking failures across all tasks; unlike the sequential counter,
        // a success never resets it.
        final AtomicInteger fiCheckFailures = new AtomicInteger(0);
        // Monitor shared by the breaker check in submitFiMemberIfBreakerClosed and the increment
        // in handleConcurrentMemberFailure, so a submission cannot slip in between a failure being
        // counted and the breaker check.
        final Object fiAdmissionLock = new Object();
        // Serializes the compare-then-report on the parent listener, so progress never moves
        // backward when tasks finish out of order.
        final Object progressGuard = new Object();
        final AtomicInteger completed = new AtomicInteger();
        // Thread-safe queue for failures from tasks and from rejected submissions; it is copied
        // into the caller's list only after every task has finished.
        final ConcurrentLinkedQueue<AbstractFiJobRepositoryEvent.FailedMember> failed = new ConcurrentLinkedQueue<>();
        // The submitting loop takes a permit before each member and it is given back when the task
        // ends or on any path where no task is submitted, so at most concurrency member tasks
        // exist at a time.
        final Semaphore permits = new Semaphore(concurrency);
        final BasicAccountInfo memberAccountInfo = BasicAccountInfo.create();
        final List<Future<?>> futures = new ArrayList<>();
        alerter.l7info("services.backup.fi.concurrency.start", federatedRepository.getName(), total, concurrency);
        boolean stopped = false;
        // One virtual thread per task; leaving this try-with-resources calls
        // ExecutorService.close, which waits for every submitted task to finish.
        try (ExecutorService memberExecutor = Executors.newVirtualThreadPerTaskExecutor()) {
            for (int i = 0; i < total; i++) {
                try {
                    // Blocks the loop until a running member gives back its permit.
                    permits.acquire();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops submitting; tasks already submitted
                    // still run and are waited for.
                    Thread.currentThread().interrupt();
                    stopped = true;
                    break;
                }
                // An operator stop ends submission; the permit just taken is given back because no
                // task will use it, and unlike a breaker stop the remaining members are not marked
                // inaccessible.
                if (pl.isStopped()) {
                    permits.release();
                    stopped = true;
                    break;
                }

                final BackupRepository member = repositoryMembers.get(i);
                final Long memberId = member.getId();
                final String memberPath = member.getPath();
                final String memberName = member.getName();
                // Each task has its own 0 to 100 listener tied only to the parent's stop; the
                // parent's progress is advanced by completed tasks instead.
                final ProgressListener memberPl = ProgressListener.create(0, 100, null).setParentStopListener(pl);
                // Used to rename the virtual thread so the debug lines of each task carry the
                // member id.
                final String taskName = "fi-refresh-member-" + memberId;

                Future<?> future;
                try {
                    // Returns null instead of a Future when the breaker is already open; the
                    // permit wrapper gives the permit back when the task ends, even if it throws.
                    future = submitFiMemberIfBreakerClosed(memberExecutor, fiAdmissionLock, fiCheckFailures, () ->
                            runFiMemberAndReleasePermit(permits, () -> runAsService.runAsNoException(() -> {
                                Thread.currentThread().setName(taskName);
                                long memberStart = System.currentTimeMillis();
                                String threadName = Thread.currentThread().getName();
                                REPOSITORY_RESULT[] memberResult = new REPOSITORY_RESULT[]{REPOSITORY_RESULT.OK};
                                LockContainer memberLease = null;
                                try {
                                    // Resolve the DB-managed member/parent under the synchronous runAs context.
                                    BackupRepository br = gr.get(BackupRepository.class, memberId);
                                    BackupRepository federated = gr.get(BackupRepository.class, parentId);
                                    // A skipped member returns before taking a lease and does not
                                    // count as a success; the finally still advances progress and
                                    // unlocks, with memberLease still null.
                                    if (!shouldProcessRepository(br, federated, reqIgnoreDetached)) {
                                        debugInfo("services.backup.fi.concurrency.member.skipped", String.valueOf(br.getId()), br.getName(), threadName, "detached");
                                        return;
                                    }
                                    if (shouldSkipRedundantFiJobRepositoryMember(br, federated)) {
                                        debugInfo("services.backup.fi.concurrency.member.skipped", String.valueOf(br.getId()), br.getName(), threadName, "redundant");
                                        return;
                                    }
                                    final boolean ignoreDetached = reqIgnoreDetached
                                            || (!br.getStateInfo().getAttached() && fedAttached);
                                    // never start work after a stop, e.g. one set while queued behind the semaphore
                                    if (pl.isStopped()) {
                                        return;
                                    }
                                    // A lease failure throws LockServiceException, which the
                                    // handler turns into a blocking-activity warning rather than a
                                    // recorded failure.
                                    memberLease = acquireFiJobRepairReadLease(br);
                                    // Counted only after the lease is held, so inFlight and the
                                    // peak reflect members that are actually being discovered.
                                    final int now = inFlight.incrementAndGet();
                                    peakInFlight.accumulateAndGet(now, Math::max);
                                    try {
                                        debugInfo("services.backup.fi.concurrency.member.start", String.valueOf(br.getId()), br.getName(), threadName);
                                        doDiscovery(br, isRefresh, ignoreDetached, silent || br.isFiJobRepositoryMember(),
                                                initiator, errorTarget, ignoreAzureAlarm, br.isFiJobRepository(), memberPl,
                                                fedAttached, memberResult, false);
                                        // Set right after doDiscovery returns, so a later failure
                                        // updating the parent state below does not undo the
                                        // member's success.
                                        anySuccess.set(true);
                                        // keep the parent in UPDATING state after a job FI repository member
                                        if (br.isFiJobRepository()) {
                                            try {
                                                updateRepositoryState(federated);
                                            } catch (RepositoryServiceException e) {
                                                alerter.error(e);
                                            }
                                        }
                                        debugInfo("services.backup.fi.concurrency.member.done", String.valueOf(br.getId()), br.getName(), threadName,
                                                System.currentTimeMillis() - memberStart, String.valueOf(memberResult[0]));
                                    } finally {
                                        inFlight.decrementAndGet();
                                    }
                                } catch (Throwable t) {
                                    // Reached from any step of the task, including the entity
                                    // loads and the lease, so the handler loads the entities again
                                    // itself.
                                    handleConcurrentMemberFailure(memberId, parentId, t, memberResult, hasLock, silent,
                                            failed, fiCheckFailures, fiAdmissionLock, threadName, System.currentTimeMillis() - memberStart);
                                } finally {
                                    // Uses completions, not member order: with 3 members the
                                    // values are 10 + 30 = 40, then 70, then 100 capped to 99; the
                                    // product is computed as a long before the cast, and the final
                                    // 100 is reported by doRefreshFederatedRepository.
                                    final int memberProgress = Math.min(99,
                                            base + (int) (90L * completed.incrementAndGet() / total));
                                    try {
                                        synchronized (progressGuard) {
                                            // Two tasks can compute 40 and 70 and reach this point
                                            // in the opposite order; the check drops the stale 40
                                            // instead of reporting it.
                                            if (memberProgress > pl.getCurrentProgress()) {
                                                pl.report(memberProgress);
                                            }
                                        }
                                    } finally {
                                        // In its own finally so the lease is released even when
                                        // reporting progress throws.
                                        lockService.unlock(memberLease);
                                    }
                                }
                            }, memberAccountInfo))
                    );
                } catch (Throwable submitError) {
                    // The task never started, so the loop gives back its permit, records the
                    // member as failed with the error's description and moves on to the next
                    // member.
                    permits.release();
                    String reason = Utils.getDescription(submitError);
                    debugInfo("services.backup.fi.concurrency.member.rejected", String.valueOf(memberId), memberName, reason);
                    failed.add(new AbstractFiJobRepositoryEvent.FailedMember(memberPath, reason));
                    continue;
                }
                // A null future means the breaker is open: the permit is given back and the
                // current member i and every later member are marked inaccessible before
                // submission stops.
                if (future == null) {
                    permits.release();
                    debugInfo("services.backup.fi.concurrency.stopped", federatedRepository.getName(), i, total - i);
                    // Remaining members stopped by the breaker (not the operator) -> inaccessible,
                    // matching the sequential branch.
                    markRemainingMembersInaccessible(repositoryMembers, i);
                    stopped = true;
                    break;
                }
                futures.add(future);
            }
            // Waits on each future in submission order; a task error is only logged, and an
            // interrupt stops the waiting, leaving the executor's close to deal with the tasks
            // still running.
            for (Future<?> f : futures) {
                try {
                    f.get();
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Throwable t) {
                    // safety net - per-member failures are already handled inside the task
                    alerter.error(t);
                }
            }
        }
        // Safe to read without locking because the executor has been closed and every task has
        // finished by now.
        failedFiMembersOut.addAll(failed);
        alerter.l7info("services.backup.fi.concurrency.done", federatedRepository.getName(), total, anySuccess.get(),
                failed.size(), peakInFlight.get(), stopped, System.currentTimeMillis() - concurrencyStart);
        // Members that were stopped, skipped or rejected before running do not affect the result;
        // only a completed doDiscovery sets it.
        return anySuccess.get();
    }

    /**
     * Gives back the permit in finally, pairing with the acquire in the submission loop whether
     * the task returns or throws.
     */
    private static void runFiMemberAndReleasePermit(Semaphore permits, Runnable memberTask) {
        try {
            memberTask.run();
        } finally {
            permits.release();
        }
    }

    /**
     * The breaker check and the submission happen under the same monitor that guards the failure
     * increment, so once the breaker trips no new task is submitted; tasks already running are not
     * stopped.
     */
    private Future<?> submitFiMemberIfBreakerClosed(ExecutorService memberExecutor, Object fiAdmissionLock,
                                                    AtomicInteger fiCheckFailures, Runnable memberTask) {
        synchronized (fiAdmissionLock) {
            if (shouldStopFiRepositoryMaintenance(fiCheckFailures.get())) {
                return null;
            }
            return memberExecutor.submit(memberTask);
        }
    }

    /**
     * Order of handling: any lock error gives only a warning; a duplicate operation is dropped
     * without an alarm, whatever skipOnLockFail says; any other error may mark the member
     * INACCESSIBLE, raises the failure alarm, records the member as failed and can add to the
     * breaker count. An error during this handling is only logged.
     */
    private void handleConcurrentMemberFailure(Long memberId, Long parentId, Throwable t,
                                               REPOSITORY_RESULT[] memberResult, boolean hasLock, boolean silent,
                                               ConcurrentLinkedQueue<AbstractFiJobRepositoryEvent.FailedMember> failed,
                                               AtomicInteger fiCheckFailures, Object fiAdmissionLock, String threadName, long durationMs) {
        try {
            BackupRepository br = gr.get(BackupRepository.class, memberId);
            BackupRepository federated = gr.get(BackupRepository.class, parentId);
            // a lock failure only raises the blocking-activity warning; the member is not marked
            // inaccessible and not recorded as failed
            if (t instanceof LockServiceException) {
                alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new FiJobRepository001Error(
                        AbstractFiJobRepositoryEvent.ACTION_TYPE.REFRESH, federated, br, getBlockingActivityMessage(t)));
                return;
            }
            if (t instanceof DuplicateOperationException) {
                return;
            }
            boolean isDetachedException = t instanceof BackupRepositoryDetachedException;
            // Same rule as the sequential branch: a member is marked INACCESSIBLE only when the
            // parent lock exists, the error is not detached and the member is not a job FI
            // repository.
            if (hasLock && !isDetachedException && !br.isFiJobRepository()) {
                try {
                    repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br, Stateful.STATE.INACCESSIBLE));
                } catch (RepositoryServiceException e) {
                    alerter.error(e);
                }
            }
            boolean keepSilence = silent || (t instanceof BackupServiceException && ((BackupServiceException) t).isSilent());
            alerter.alarmError(EventConstants.SOURCE.BACKUP,
                    new BackupRepositoryUpdateFailedAlarm(br, t).setTransient(keepSilence));
            // Uses the result code this task's doDiscovery call wrote, falling back to the
            // exception's description.
            String reason = getRepositoryResponseAlertText(br, new RepositoryCallResponse(memberResult[0], false));
            if (reason == null) {
                reason = Utils.getDescription(t);
            }
            failed.add(new AbstractFiJobRepositoryEvent.FailedMember(br.getPath(), reason));
            if (isFiRepositoryResultCheckingError(memberResult[0])) {
                // The increment is made under the admission monitor so it cannot interleave with a
                // breaker check in progress.
                synchronized (fiAdmissionLock) {
                    fiCheckFailures.incrementAndGet();
                }
            }
            debugInfo("services.backup.fi.concurrency.member.failed", String.valueOf(br.getId()), br.getName(), threadName, durationMs, reason);
        } catch (Throwable inner) {
            alerter.error(inner);
        }
    }

    /**
     * Attached members always pass, and so do detached ones when ignoreDetached is set; a detached
     * member without it passes only when the parent is an attached job FI repository.
     */
    private boolean shouldProcessRepository(BackupRepository br, BackupRepository federatedRepository, boolean ignoreDetached) {
        // it's fine to process all job fi children of an attached job fi repository
        if (!br.getStateInfo().getAttached() && !ignoreDetached) {
            return federatedRepository.isFiJobRepository() && federatedRepository.getStateInfo().getAttached();
        }
        return true;
    }

    // skip a job FI member that has no remaining backup objects in the federated repository
    private boolean shouldSkipRedundantFiJobRepositoryMember(BackupRepository br, BackupRepository federatedRepository) {
        // If counting fails, the error is logged and the member is processed as usual, since false
        // is returned.
        if (federatedRepository.isFiJobRepository() && br.isFiJobRepositoryMember()) {
            try {
                long totalRemainingBo = backupObjectService.getCountByFederatedRepositoryMember(federatedRepository, br.getId());
                return totalRemainingBo == 0L;
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
        return false;
    }

    // job FI members take a shared repair lease, other members the discovery lock
    private LockContainer acquireLockIfNeeded(BackupRepository br, BackupRepository federatedRepository,
                                              DiscoverBackupRepositoryRequest request)
            throws LockServiceException, BackupServiceException {
        // For other parents the member is locked with the request's primary and fallback types and
        // never with the shared-FULL option; the type actually locked is dropped here, and refresh
        // mode follows the parent's.
        if (federatedRepository.isFiJobRepository()) {
            return acquireFiJobRepairReadLease(br);
        }
        Pair<LockContainer, DiscoverBackupRepositoryRequest.DISCOVERY_TYPE> lockingResponse =
                lockForDiscovery(br, request.getDiscoveryType(), request.getDiscoveryFallbackType(), false);
        return lockingResponse.getOne();
    }

    private LockContainer acquireFiJobRepairReadLease(BackupRepository br) throws LockServiceException {
        // Takes a shared lock on the member's repair target; the last argument passed to
        // lockService.lock is null.
        LockContainer lock = lockService.lock(List.of(LockRequest.shared(
                        LockingConstants.fiJobRepositoryRepairTarget(br.getId()),
                        toLockOwner(Lang.get("services.backup.repo.lock.discovery")),
                        LockingConstants.LOCK_REASON.REFRESH_BACKUP_REPOSITORY,
                        false)),
                null);
        try {
            // A request that was not granted is unlocked before the error is rethrown, so the
            // caller never receives a container that is only partly held.
            LockUtils.assertLocked(lock);
            return lock;
        } catch (LockServiceException e) {
            lockService.unlock(lock);
            throw e;
        }
    }

    /**
     * Sets the UPDATING status on the repository and, for an allocated repository, sends the same
     * request to its master tenant.
     */
    private void updateRepositoryState(BackupRepository br) throws RepositoryServiceException {
        UpdateRepositoryStateRequest request = new UpdateRepositoryStateRequest(br, StateInfo.STATUS.UPDATING);
        repositoryService.updateRepositoryState(request);
        if (br.isAllocatedRepository()) {
            repositoryService.updateMasterRepositoryState(br.getMasterTenantVid(), request);
        }
    }

    private void finalizeRepositoryState(BackupRepository br, boolean success) throws RepositoryServiceException {
        // For example, a successful refresh of a detached federated repository sends OK with
        // attached set to true, while a failed one sends INACCESSIBLE and leaves the attached flag
        // unchanged.
        Stateful.STATE state = success ? Stateful.STATE.OK : Stateful.STATE.INACCESSIBLE;
        UpdateRepositoryStateRequest request;
        // mark the repository attached again on success if it's currently detached
        if (success && !br.getStateInfo().getAttached()) {
            request = new UpdateRepositoryStateRequest(br, state, true);
        } else {
            request = new UpdateRepositoryStateRequest(br, state);
        }
        // update state to OK or INACCESSIBLE
        repositoryService.updateRepositoryState(request);
        // update state in MMR for allocated repository
        if (br.isAllocatedRepository()) {
            repositoryService.updateMasterRepositoryState(br.getMasterTenantVid(), request);
        }
        // this will set MMR state for Federation Repository
        updateFederatedRepositoryState(br);
    }

    /**
     * The new set is found by id: previous ids {1, 2} and current duplicates {2, 3} raise
     * EventError365 for the backup object with id 3 only.
     */
    private void handleDuplicatedBackupObjects(BackupRepository br, List<BackupObject> previousDuplicatedBackupObjects) {
        // show EventError365 alarm if there are newly created duplicated backup objects
        List<Long> previousBackupObjectIds = previousDuplicatedBackupObjects.stream().map(BackupObject::getId).collect(Collectors.toList());
        // Queried again after the members were refreshed, so the comparison is against the state
        // before the refresh.
        List<BackupObject> currentDuplicatedBackupObjects = getDuplicatedBackupObjects(br);
        currentDuplicatedBackupObjects.removeIf(bo -> previousBackupObjectIds.contains(bo.getId()));
        if (!currentDuplicatedBackupObjects.isEmpty()) {
            alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new EventError365(br, currentDuplicatedBackupObjects));
        }
    }

    /**
     * A lookup error is logged and treated as having no duplicates, so duplicate checking never
     * fails the refresh.
     */
    private List<BackupObject> getDuplicatedBackupObjects(BackupRepository br) {
        try {
            return backupObjectService.getDuplicatedInfo(br);
        } catch (Throwable t) {
            alerter.error(t);
            return Collections.emptyList();
        }
    }

    /**
     * Order of checks: detached, then bucket access, then the discovery call. A quota refusal
     * returns normally and so counts as a success for callers, while any other non-OK result
     * updates the error state and throws a silent BackupServiceException. When isDefaultFiJobRepo
     * is set, the operation is registered without the uniqueness check and no state, out-of-space
     * or Updated event is written.
     */
    private void doDiscovery(BackupRepository br, boolean refresh, boolean ignoreDetachedState, boolean silent,
                             AbstractRequest.INITIATOR initiator, AbstractRequest.ERROR_TARGET preferredErrorTarget,
                             boolean ignoreAzurePageBlobRepositoryAlarm,
                             boolean isDefaultFiJobRepo, ProgressListener pl, boolean isDefaultFiJobRepositoryAttached,
                             REPOSITORY_RESULT[] lastResult, boolean clearOutOfSpaceOnSuccess)
            throws BackupServiceException, RepositoryServiceException, BackupDiscoveryServiceException, DuplicateOperationException {
        Operation operation = null;
        try {
            // Thrown before anything is registered; callers treat
            // BackupRepositoryDetachedException specially and never mark the repository
            // INACCESSIBLE for it.
            if (!ignoreDetachedState && !br.getStateInfo().getAttached()) {
                throw new BackupRepositoryDetachedException(Lang.get("services.backup.repo.is.detached"));
            }
            if (!br.isAccessibleBucket()) {
                throw new BackupServiceException(Lang.get("services.backup.repo.bucket.is.inaccessible", br.getBucketName()));
            }
            if (pl == null) {
                pl = getProgressListener(silent ? null :
                                new BackupRepositoryUpdateStartedEvent(br),
                        br, PlatformEventConstants.TYPE.EVENT, null);
            }
            operation = new DiscoveryOperation(Lang.get("services.backup.operation.refresh", br.getName()), pl);
            if (isDefaultFiJobRepo) {
                operationService.register(operation);
            } else {
                operationService.registerUnique(InventoryTypeService.toVid(br), operation);
                // set UPDATING
                UpdateRepositoryStateRequest stateRequest = new UpdateRepositoryStateRequest(br, StateInfo.STATUS.UPDATING);
                repositoryService.updateRepositoryState(stateRequest);
                // update state in MMR for allocated repository
                if (br.isAllocatedRepository()) {
                    repositoryService.updateMasterRepositoryState(br.getMasterTenantVid(), stateRequest);
                }
            }
            refreshTransporterInfo(br, initiator);
            TransporterHost assignedTransporter = br.getTransporterHostDesired();
            // An out-of-date assigned transporter skips the discovery service call and produces a
            // synthetic TRANSPORTER_OUT_OF_DATE response instead.
            boolean transporterOutOfDate = assignedTransporter != null && Boolean.TRUE.equals(gr.reattach(assignedTransporter).getIsOutOfDate());

            RepositoryCallResponse response;
            if (transporterOutOfDate) {
                response = new RepositoryCallResponse(REPOSITORY_RESULT.TRANSPORTER_OUT_OF_DATE, false);
            } else if (refresh) {
                response = backupDiscoveryService.discoverRefresh(br);
            } else {
                // A full discovery reports into the first 40 percent of the listener, and its
                // retry below into the span from 40 to 60.
                response = backupDiscoveryService.attach(br, pl.withSpan(0, 40));
            }
            // last check result code, this will be used for job fi
            setLastResult(lastResult, response.getResult());
            // Special handling is skipped for a quota refusal; when it returns true, the same call
            // is repeated once, and lastResult keeps the first response's code because it is not
            // written again.
            if (!BackupDiscoveryUtils.isQuotaRefusal(br, response.getResult())
                    && handleSpecialRepositoryResponse(br, response, operation, !refresh, initiator)) {
                response = refresh ? backupDiscoveryService.discoverRefresh(br) : backupDiscoveryService.attach(br, pl.withSpan(40, 60));
            }
            pl.report(60);
            // Checked on the final response, so a retry that ends in a quota refusal also leaves
            // the repository OK and out of space.
            if (BackupDiscoveryUtils.isQuotaRefusal(br, response.getResult())) {
                finalizeQuotaRefusal(br);
                return;
            }

            // Taken before any auto-resize, so the FI import check below still uses the result
            // from before the extra refresh.
            boolean isOk = response.getResult().equals(REPOSITORY_RESULT.OK);
            // Runs only for a successful full discovery of an Amazon EBS repository, and the
            // response is replaced by a fresh refresh afterwards.
            if (isOk && !refresh && br.getTypeDesired() == BackupRepository.TYPE.AMAZON_EBS) {
                AutoResizeRepositoryRequest request = (AutoResizeRepositoryRequest) new AutoResizeRepositoryRequest().setBackupRepository(br)
                        .setProgressListener(pl.withSpan(60, 90))
                        .setInitiator(initiator);
                autoResizeRepositoryOperation.run(request);
                response = backupDiscoveryService.discoverRefresh(br);
            }
            // run a separate operation to trigger FI Job repository import
            if (isOk && !refresh && shouldImportFiJobBabyRepository(br)) {
                fiJobRepositoryService.importFiJobRepositories(br, pl.withSpan(90, 100));
            }
            pl.report(100);
            // The response is handled and the immutability result applied before the OK check, so
            // both also run for failed results.
            handleRepositoryResponse(br, response, false, silent, preferredErrorTarget);
            applyImmutabilityCheck(br, response);

            // For example, TRANSPORTER_OUT_OF_DATE lands here: the error state is written and a
            // silent exception carrying the result name is thrown, which makes the caller's
            // failure alarm transient.
            if (response.getResult() != REPOSITORY_RESULT.OK) {
                updateRepositoryStateOnError(br, response);
                throw new BackupServiceException(String.valueOf(response.getResult())).setSilent(true);
            }
            // recalculate the backup stats if tenant is assigned
            if (br.getTenant() != null) {
                repositoryService.updateBackupStats(br);
            }
            if (br.isAzurePageBlobRepository() && !ignoreAzurePageBlobRepositoryAlarm) {
                alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new AzureBackupRepositoryHasPageBlobTypeAlarm(br));
            }
            // mark a detached repository as attached when its job fi parent is attached
            if (!isDefaultFiJobRepo) {
                // A detached repository is re-attached here only when its job FI parent is
                // attached; otherwise the attached flag is left unchanged.
                if (!br.getStateInfo().getAttached() && isDefaultFiJobRepositoryAttached) {
                    repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br, Stateful.STATE.OK, true));
                } else {
                    repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br, Stateful.STATE.OK));
                }
                // update state in MMR for allocated repository
                if (br.isAllocatedRepository()) {
                    repositoryService.updateMasterRepositoryState(br.getMasterTenantVid(),
                            new UpdateRepositoryStateRequest(br, Stateful.STATE.OK, br.getStateInfo().getAttached()));
                }
                // Cleared only after the OK state has been written, so a discovery that fails
                // keeps the out-of-space mark.
                if (clearOutOfSpaceOnSuccess) {
                    repositoryService.setOutOfSpace(br, false);
                }
            }
            if (!isDefaultFiJobRepo) {
                alerter.eventInfo(EventConstants.SOURCE.BACKUP,
                        new BackupRepositoryUpdatedEvent(br,
                                operation.getDurationSeconds()).setTransient(silent));
            }
        } finally {
            // Runs on every exit, including the quota refusal return and the checks that throw
            // before the operation is created.
            operationService.unregister(operation);
        }
    }

    /**
     * The master tenant's copy keeps the repository's current attached flag, and the out-of-space
     * mark is set only after both state updates have succeeded.
     */
    private void finalizeQuotaRefusal(BackupRepository br) throws RepositoryServiceException {
        // a quota refusal keeps the repository usable: log it, keep the state OK and mark it out of space
        alerter.l7warn(Options.prefixedBy(br), "services.backup.repo.quota.refused");
        repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br, Stateful.STATE.OK));
        if (br.isAllocatedRepository()) {
            repositoryService.updateMasterRepositoryState(br.getMasterTenantVid(),
                    new UpdateRepositoryStateRequest(br, Stateful.STATE.OK, br.getStateInfo().getAttached()));
        }
        repositoryService.setOutOfSpace(br, true);
    }

    private void applyImmutabilityCheck(BackupRepository br, RepositoryCallResponse response) throws RepositoryServiceException {
        // DISABLED turns off immutability the storage does not support, UNDETERMINED reports the
        // failed check with its details, and any other value changes nothing.
        switch (response.getImmutabilityCheck()) {
            case DISABLED:
                repositoryService.disableImmutabilityUnsupportedByStorage(br);
                break;

            case UNDETERMINED:
                repositoryService.reportImmutabilityCheckFailed(br, response.getImmutabilityCheckDetails());
                break;

            default:
                break;
        }
    }

    private Pair<LockContainer, DiscoverBackupRepositoryRequest.DISCOVERY_TYPE> lockForDiscovery(BackupRepository br,
                                                                 DiscoverBackupRepositoryRequest.DISCOVERY_TYPE discoveryPrimaryType,
                                                                 DiscoverBackupRepositoryRequest.DISCOVERY_TYPE discoveryFallbackType,
                                                                 boolean useSharedLock) throws LockServiceException,
            BackupServiceException {
        // Starts as the primary type and is replaced only when the primary lock fails and a
        // different fallback type is used.
        DiscoverBackupRepositoryRequest.DISCOVERY_TYPE discoveryType = discoveryPrimaryType;
        LockOwner owner = toLockOwner(Lang.get("services.backup.repo.lock.discovery"));
        LockContainer lock;
        try {
            lock = lock(br, owner, discoveryType, useSharedLock);
        } catch (LockServiceException e) {
            // try fallback type if it is different than primary type
            if (discoveryPrimaryType == discoveryFallbackType) {
                throw e;
            }
            alerter.l7warn("services.backup.repo.discovery.fallback", br.getName(), discoveryPrimaryType, discoveryFallbackType, e.getMessage());
            discoveryType = discoveryFallbackType;
            // A failure of this second attempt propagates to the caller without any further
            // fallback.
            lock = lock(br, owner, discoveryType, useSharedLock);
        }
        // Returns the lock together with the type that was granted: for example, a failed FULL
        // with a REFRESH fallback returns the shared refresh lock and REFRESH.
        return new ImmutablePair<>(lock, discoveryType);
    }

    private LockContainer lock(BackupRepository br, LockOwner owner, DiscoverBackupRepositoryRequest.DISCOVERY_TYPE discoveryType, boolean useSharedLock)
            throws LockServiceException, BackupServiceException {
        LockContainer lock;
        // FULL takes a shared or an exclusive lock depending on useSharedLock, REFRESH always
        // takes a shared lock with the refresh reason, and any other type throws
        // FeatureNotSupportedException.
        switch (discoveryType) {
            case FULL:
                if (useSharedLock) {
                    lock = lockShared(br, owner, LockingConstants.LOCK_REASON.DISCOVER_BACKUP_REPOSITORY);
                } else {
                    lock = lockExclusively(br, owner, LockingConstants.LOCK_REASON.DISCOVER_BACKUP_REPOSITORY);
                }
                break;
            case REFRESH:
                lock = lockShared(br, owner, LockingConstants.LOCK_REASON.REFRESH_BACKUP_REPOSITORY);
                break;
            default:
                throw new FeatureNotSupportedException("discovery type not supported: " + discoveryType);
        }
        return lock;
    }
}
