/*
 * Runs a user-driven import of an existing backup repository as a session kept in ephemeral
 * storage. begin opens the repository in an approval-pending staging state, stores a context keyed
 * by a random UUID and starts an asynchronous attach whose callback, onRefreshFinished, counts the
 * expired savepoints. With none expired the import is approved automatically under an exclusive
 * finalization lock; otherwise complete() applies the user's choice, and for keep-forever it
 * queues applyKeepForever, which pins savepoints in passes and finishes the small remainder under
 * that lock. Cancellation, a stale heartbeat or a failure removes what the session created, while
 * a release clears the approval-pending flag and queues repairs. Context state changes happen
 * inside synchronized blocks on context.getLOCK(), and a per-tenant ApplyRunControl lets tenant
 * disablement stop running apply tasks.
 */
package com.company.product.services.backup.core;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.core.call.AttachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.BulkSavepointRetentionRequest;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.call.OpenBackupRepositoryRequest;
import com.company.product.services.backup.core.call.RemoveBackupRepositoryRequest;
import com.company.product.services.backup.core.call.SavepointRetentionResult;
import com.company.product.services.backup.core.event.EventError495;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.exception.BulkSavepointRetentionAbortedException;
import com.company.product.services.backup.core.exception.FatalBulkSavepointRetentionException;
import com.company.product.services.backup.core.model.KeepForeverProgress;
import com.company.product.services.backup.core.model.RepositoryImportSessionContext;
import com.company.product.services.backup.core.model.RepositoryLockRefusal;
import com.company.product.services.backup.core.operation.AbstractRepositoryOperation;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.savepoint.core.dao.SavepointDao;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.ephemeral.EphemeralCallback;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.lock.model.LockRetryPolicy;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Implements TenantLifecycleAware so that enabling a tenant installs a fresh apply run control and
 * disabling it stops that tenant's running keep-forever tasks and waits for them.
 */
@Service
public class RepositoryImportSessionService implements TenantLifecycleAware {

    /**
     * Namespace under which every session context is stored and looked up in the ephemeral data
     * service, always together with the session UUID.
     */
    public static final String SOURCE_BACKUP_REPOSITORY_IMPORT_SERVICE = "BACKUP_REPOSITORY_IMPORT_SERVICE";
    /**
     * Lifetime given to a stored session context; the session outlives it only while the
     * shouldProlong callback, answered by shouldKeepSession, asks for it to be kept.
     */
    private static final int SESSION_TTL_MINUTES = 1;
    /**
     * Age in seconds within which the client's heartbeat counts as recent, both for keeping a
     * session and for refusing a product-initiated cancellation.
     */
    private static final int HEARTBEAT_TOLERANCE_SECONDS = 45;
    /**
     * Upper bound that tenantDisable waits for running keep-forever tasks; when it runs out the
     * tasks are left running and only an info message is logged.
     */
    private static final int APPLY_STOP_TIMEOUT_SECONDS = 60;
    /**
     * Throttle for persisting the keep-forever count from the progress callback: at most one save
     * every 2000 ms, unless a stop has been requested.
     */
    private static final long KEEP_FOREVER_COUNT_SAVE_INTERVAL_MS = 2 * 1000L;
    /**
     * Size of the expired remainder small enough to finish under the exclusive finalization lock;
     * in finalizeKeepForever a remainder above it ends the loop as incomplete.
     */
    private static final int LOCKED_TAIL_MAX = 64;
    /**
     * Unlocked passes 1 to 3 may attempt any savepoint that progress.attemptable allows; later
     * unlocked passes only retry the savepoints progress.owedRetry returns.
     */
    private static final int MAX_UNLOCKED_PASSES = 3;
    /**
     * Bounds both pass loops: the unlocked loop pins on at most 4 passes and uses pass 5 only to
     * test for the tail, while the locked loop runs up to 7 passes.
     */
    private static final int MAX_LOCKED_PASSES = 5;

    // Repository results that abort the keep-forever apply instead of being recorded per savepoint.
    private static final Set<REPOSITORY_RESULT> SYSTEMIC_REPOSITORY_RESULTS =
            Collections.unmodifiableSet(EnumSet.of(
                    // Transporter problems.
                    REPOSITORY_RESULT.TRANSPORTER_UNAVAILABLE,
                    REPOSITORY_RESULT.TRANSPORTER_CERTIFICATE_FORGED,
                    REPOSITORY_RESULT.TRANSPORTER_CERTIFICATE_CHAIN_FORGED,
                    REPOSITORY_RESULT.TRANSPORTER_OUT_OF_DATE,
                    // Path and share problems.
                    REPOSITORY_RESULT.PATH_NOT_EXIST,
                    REPOSITORY_RESULT.PATH_INSUFFICIENT_PERMISSION,
                    REPOSITORY_RESULT.SHARE_UNREACHABLE,
                    REPOSITORY_RESULT.SHARE_INCORRECT_CREDENTIALS,
                    REPOSITORY_RESULT.REPO_DEFAULT_RETENTION,
                    // Encryption problems.
                    REPOSITORY_RESULT.INCORRECT_ENCRYPTION_PASSWORD,
                    REPOSITORY_RESULT.ENCRYPTION_NOT_SUPPORTED,
                    // Repository availability.
                    REPOSITORY_RESULT.REPO_NOT_EXIST,
                    REPOSITORY_RESULT.REPO_IN_USE,
                    REPOSITORY_RESULT.REPO_IN_OTHER_TENANT,
                    REPOSITORY_RESULT.REPO_SHIFTED,
                    REPOSITORY_RESULT.MAINTENANCE_IN_PROGRESS,
                    // Storage resources.
                    REPOSITORY_RESULT.NO_FREE_SPACE,
                    REPOSITORY_RESULT.NAS_INSUFFICIENT_RESOURCES,
                    // HPE Catalyst.
                    REPOSITORY_RESULT.HPE_CONNECTION_UNAVAILABLE,
                    REPOSITORY_RESULT.HPE_CATALYST_STORE_NOT_EXIST,
                    // Immutability support.
                    REPOSITORY_RESULT.WORM_NOT_SUPPORTED,
                    REPOSITORY_RESULT.RETENTION_LOCK_NOT_SUPPORTED,
                    // No answer or storage API limit.
                    REPOSITORY_RESULT.CALL_NO_RESULT,
                    REPOSITORY_RESULT.REPO_STORAGE_API_LIMIT));

    /**
     * Results handed to the bulk retention call as escalating results, with the
     * KeepForeverProgress instance as escalation tracker; the handling itself happens inside that
     * call.
     */
    private static final Set<REPOSITORY_RESULT> ESCALATING_REPOSITORY_RESULTS =
            Collections.unmodifiableSet(EnumSet.of(
                    REPOSITORY_RESULT.REPO_CORRUPTED));
    /**
     * Owner of the exclusive APPLY_RETENTION lock, used both by autoApprove and by
     * finalizeKeepForever.
     */
    private static final LockOwner APPLY_LOCK_OWNER =
            LockOwner.create("Repository import session");
    // Retry policy for the node lock taken once the refresh has finished.
    private static final LockRetryPolicy SESSION_LOCK_RETRY =
            new LockRetryPolicy(5, LockService.DEFAULT_RETRY_DELAY, null);

    // Bounded wait for the finalization lock; the stop listener may end it early.
    private static LockRetryPolicy finalizeLockRetry(StopListener stopListener) {
        // Uses the lock service's default retry count and delay; with a null stop listener, as in
        // autoApprove, the wait can only end by grant or by running out of retries.
        return new LockRetryPolicy(LockService.DEFAULT_RETRY_COUNT, LockService.DEFAULT_RETRY_DELAY, stopListener);
    }

    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    @Autowired
    private LockService lockService;

    @Autowired
    private EphemeralDataService ephemeralDataService;

    @Autowired
    private BackupService backupService;

    @Autowired
    private BackupRepositoryService repositoryService;

    @Autowired
    private SavepointDao savepointDao;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private GenericResolver gr;

    /**
     * One run control per tenant; initialValue creates a fresh, unstopped control the first time a
     * tenant reads it.
     */
    private final TenantLocal<ApplyRunControl> applyRunControls = new TenantLocal<ApplyRunControl>() {
        @Override
        protected ApplyRunControl initialValue() {
            return new ApplyRunControl();
        }
    };

    @Override
    public void tenantEnable(TenantLifecycleRequest request) {
        // Replacing the control discards a stop flag left by an earlier disable, so keep-forever
        // tasks can start again after the tenant is re-enabled.
        applyRunControls.set(new ApplyRunControl());
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) {
        try {
            // stopAndAwait sets the stop flag first, so new tasks are refused at once, and returns
            // false when tasks are still running after 60 seconds.
            if (!applyRunControls.get().stopAndAwait(APPLY_STOP_TIMEOUT_SECONDS)) {
                alerter.l7info("services.backup.repo.import.apply.stop.timeout",
                        APPLY_STOP_TIMEOUT_SECONDS);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that wait() cleared, so the caller still sees the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Normal entry point: a null confirmation means the attach runs without a lock takeover.
     */
    public RepositoryImportSessionContext begin(OpenBackupRepositoryRequest request) throws BackupServiceException {
        return begin(request, null);
    }

    /**
     * Starts a new session that takes over a repository lock which made an earlier session fail;
     * the earlier session must still be stored, must be FAILED, and must match this request's
     * transporter and storage.
     */
    public RepositoryImportSessionContext beginWithLockTakeover(OpenBackupRepositoryRequest request,
            String failedSessionUuid, String confirmedBy) throws BackupServiceException {
        // Looking the failed session up also prolongs and touches it, which keeps it alive in
        // shouldKeepSession while the takeover is pending.
        RepositoryImportSessionContext failed = getStateAndProlong(failedSessionUuid);
        if (failed == null) {
            throw new BackupServiceException(Lang.get("services.backup.repo.lock.takeover.not.offered"));
        }
        final String lockHolderText;
        // All checks and the claim run under the failed session's lock, so of two concurrent
        // takeover requests only one can get past claimLockTakeover; through short-circuit
        // evaluation the claim is attempted only after the other three conditions hold.
        synchronized (failed.getLOCK()) {
            // A null transporter id in the new request never matches, so such a request cannot
            // take over a lock.
            boolean sameTransporterAsRefused = request.getTransporterId() != null
                    && request.getTransporterId().equals(failed.getLockTakeoverTransporterId());
            // The storage identity was recorded by begin from the failed request, so the takeover
            // is refused when any storage field differs from what the user entered then.
            boolean sameStorageAsRefused =
                    storageIdentity(request).equals(failed.getStorageIdentity());
            if (ApiConstants.REPOSITORY_IMPORT_STATE.FAILED != failed.getState()
                    || !sameTransporterAsRefused
                    || !sameStorageAsRefused
                    || !failed.claimLockTakeover()) {
                throw new BackupServiceException(Lang.get("services.backup.repo.lock.takeover.not.offered"));
            }
            // The holder text is read under the same lock as the claim and passed on to the attach
            // as part of the confirmation.
            lockHolderText = failed.getLockHolderText();
        }
        // Logs who confirmed the takeover, for which repository name and which failed session.
        alerter.l7info("services.backup.repo.import.lock.takeover.requested",
                confirmedBy, request.getName(), failedSessionUuid);
        // The new session gets its own UUID; the failed session is not changed here beyond the
        // claim.
        return begin(request, new AttachBackupRepositoryRequest.LockTakeoverConfirmation(
                confirmedBy, request.getTransporterId(), lockHolderText));
    }

    // These fields identify the exact storage target entered for the import.
    static String storageIdentity(OpenBackupRepositoryRequest request) {
        // String.valueOf on the list renders every field, nulls as "null", e.g. "[type, device,
        // /path, null, ...]", so two requests give equal strings only when all eleven fields match
        // in the same order.
        return String.valueOf(Arrays.<Serializable>asList(
                request.getType(),
                request.getDeviceType(),
                request.getPath(),
                request.getServerName(),
                request.getCatalystStoreName(),
                request.getBucketId(),
                request.getWasabiBucketId(),
                request.getAzureBlobContainerId(),
                request.getBackblazeBucketId(),
                request.getS3CompatibleBucketId(),
                request.getQuObjectBucketId()));
    }

    /**
     * Opens the repository first; if open throws, no context exists yet and there is no lock to
     * release.
     */
    private RepositoryImportSessionContext begin(OpenBackupRepositoryRequest request,
                                                 AttachBackupRepositoryRequest.LockTakeoverConfirmation confirmation) throws BackupServiceException {
        // Open in staging (import-approval-pending), then attach asynchronously for progress
        // feedback while the session tracks the import.
        request.setAwaitImportApproval(true);
        // setAwaitImportApproval(true) above makes this open create the repository in the
        // approval-pending state that release later clears and removal relies on.
        BackupRepository br = backupService.open(request);
        // A random UUID is the client's only handle for the session in getStateAndProlong,
        // complete and cancel.
        RepositoryImportSessionContext context = new RepositoryImportSessionContext()
                .setSessionUuid(UUID.randomUUID().toString())
                .setRepositoryId(br.getId())
                // Bind lock-takeover eligibility to the storage identity entered by the user.
                .setStorageIdentity(storageIdentity(request));
        // The primary repository goes into the created list first, so releaseRepositories covers
        // it; onRefreshFinished adds any Fi members later.
        context.getCreatedRepositoryIds().add(br.getId());
        // Best effort, non-blocking (zero attempts); retried once the refresh has finished.
        acquireSessionLock(context, br, LockRetryPolicy.ZERO);
        try {
            // The callbacks tie the session's life to shouldKeepSession, and its expiry to the
            // cancellation path in handleSessionRemoved.
            ephemeralDataService.store(SOURCE_BACKUP_REPOSITORY_IMPORT_SERVICE,
                    context.getSessionUuid(),
                    context,
                    SESSION_TTL_MINUTES,
                    new EphemeralCallback() {
                        @Override
                        public boolean shouldProlong(Object object) {
                            // Asked by the ephemeral service whether to extend the context's
                            // lifetime.
                            return shouldKeepSession((RepositoryImportSessionContext) object);
                        }

                        @Override
                        public void onAfterRemove(Object object) {
                            // Runs once the context has been dropped from ephemeral storage; it
                            // releases the node lock and cancels as for a lost heartbeat.
                            handleSessionRemoved((RepositoryImportSessionContext) object);
                        }
                    });
            alerter.l7info("services.backup.repo.import.session.started",
                    context.getSessionUuid(), String.valueOf(br));

            AttachBackupRepositoryRequest attachRequest = new AttachBackupRepositoryRequest()
                    .setBr(br)
                    // Null confirmation keeps the normal attach.
                    .setLockTakeoverConfirmation(confirmation);
            // Asynchronous attach reporting errors as alerts, with the user as initiator.
            attachRequest.setAsync(true).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT)
                    .setInitiator(AbstractRequest.INITIATOR.USER);
            // The callback ignores the attach result; the session reads only success and the
            // throwable.
            attachRequest.setCallback((success, throwable, result)
                    -> onRefreshFinished(context, success, throwable));
            backupService.attach(attachRequest);
            // Returns before the attach finishes; the client then polls getStateAndProlong and
            // getRefreshProgress.
            return context;
        } catch (Throwable t) {
            // Release the node lock before rethrowing.
            releaseSessionLock(context);
            // The context may already be stored in ephemeral data when this rethrow happens; only
            // the node lock is undone here.
            throw t;
        }
    }

    /**
     * Takes a shared ADD_EXISTING_REPOSITORY lock on the repository's desired transporter host and
     * stores the granted lock UUID on the context; at most one UUID is ever kept.
     */
    private void acquireSessionLock(RepositoryImportSessionContext context, BackupRepository br,
                                    LockRetryPolicy retryPolicy) {
        try {
            synchronized (context.getLOCK()) {
                // Skips when the session is gone or already holds a node lock, so repeated calls
                // from begin and onRefreshFinished do not stack locks.
                if (context.isSessionRemoved() || context.getTransporterLockUuid() != null) {
                    return;
                }
            }
            // A null repository, or one with no desired transporter host, leaves the session
            // without a node lock and without a warning.
            TransporterHost th = br == null ? null : br.getTransporterHostDesired();
            if (th == null) {
                // No transporter host to lock.
                return;
            }
            // lockService.lock runs outside the context lock, so a retrying policy does not block
            // other callers that need the context.
            LockContainer lock = lockService.lock(List.of(LockRequest.shared(th,
                    LockOwner.create(br), false, LockingConstants.LOCK_REASON.ADD_EXISTING_REPOSITORY)),
                    retryPolicy);
            // Anything short of a full, non-empty grant is undone and only warned about; the
            // import continues without the node lock.
            if (lock == null || !lock.areAllGranted() || lock.getLocks().isEmpty()) {
                lockService.unlock(lock);
                alerter.l7warn("services.backup.repo.import.node.lock.failed",
                        context.getSessionUuid(), String.valueOf(th));
                return;
            }
            // The request list holds exactly one LockRequest, so the first LockResult is the lock
            // for that transporter host.
            LockResult granted = lock.getLocks().get(0);
            boolean kept;
            synchronized (context.getLOCK()) {
                // Checked again because the session may have been removed, or locked by another
                // call, while lockService.lock ran.
                kept = !context.isSessionRemoved() && context.getTransporterLockUuid() == null;
                if (kept) {
                    context.setTransporterLockUuid(granted.getUuid());
                }
            }
            if (!kept) {
                // Session removed or already locked meanwhile: the fresh grant is redundant.
                lockService.unlock(lock);
            }
        } catch (Throwable t) {
            // Every failure here, including one from the lock service, is only logged; the
            // caller's flow goes on.
            alerter.error(t);
        }
    }

    /**
     * Swaps the stored UUID for null under the lock, so concurrent callers unlock a given lock at
     * most once; unlock failures are only logged.
     */
    private void releaseSessionLock(RepositoryImportSessionContext context) {
        String uuid;
        synchronized (context.getLOCK()) {
            uuid = context.getTransporterLockUuid();
            context.setTransporterLockUuid(null);
        }
        if (uuid == null) {
            return;
        }
        try {
            lockService.unlock(uuid);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Marking the session removed first stops a later acquireSessionLock from storing a new grant
     * for a session nobody tracks any more.
     */
    private void handleSessionRemoved(RepositoryImportSessionContext context) {
        synchronized (context.getLOCK()) {
            context.setSessionRemoved(true);
        }
        releaseSessionLock(context);
        // Goes through the stale-heartbeat path, so the cancellation counts as product-initiated
        // and is skipped if the heartbeat is still recent.
        handleHeartbeatLost(context);
    }

    /**
     * Returns null for an unknown or expired UUID; beginWithLockTakeover relies on that to refuse
     * takeovers.
     */
    public RepositoryImportSessionContext getStateAndProlong(String sessionUuid) {
        RepositoryImportSessionContext context = (RepositoryImportSessionContext) ephemeralDataService
                .getAndProlong(SOURCE_BACKUP_REPOSITORY_IMPORT_SERVICE, sessionUuid);
        if (context == null) {
            return null;
        }
        synchronized (context.getLOCK()) {
            // touch() runs under the context lock, the same lock under which shouldKeepSession and
            // doCancel read the heartbeat.
            context.touch();
        }
        return context;
    }

    // The progress the background refresh wrote to the repository, or null when it cannot be read.
    public Integer getRefreshProgress(Long repositoryId) {
        // Any exception, a missing repository, or missing state info all yield null, so callers
        // treat null simply as "unknown progress".
        try {
            // Reads inside the resolver's read closure; the unchecked cast returns the stored
            // progress as an Integer.
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    BackupRepository br = gr.get(BackupRepository.class, repositoryId);
                    return br == null ? null : (T) br.getStateInfo().getProgress();
                }
            });
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Applies the user's choice for the expired savepoints; an unknown UUID or an unfinished
     * refresh throws, while sessions in any other non-applicable state return quietly.
     */
    public void complete(String sessionUuid, ApiConstants.IMPORT_EXPIRED_RECOVERY_POINT_ACTION action) throws BackupServiceException {
        RepositoryImportSessionContext context = (RepositoryImportSessionContext) ephemeralDataService
                .get(SOURCE_BACKUP_REPOSITORY_IMPORT_SERVICE, sessionUuid);
        if (context == null) {
            throw new BackupServiceException(Lang.get("services.backup.repo.import.session.unknown", sessionUuid));
        }
        int expiredCount;
        synchronized (context.getLOCK()) {
            // A session that already ended or was cancelled ignores repeated or late completion
            // requests.
            if (context.isTerminal() || context.isCancelled()) {
                return;
            }
            if (!context.isRefreshFinished()) {
                throw new BackupServiceException(Lang.get("services.backup.repo.import.session.not.ready", sessionUuid));
            }
            // Only a pending confirmation or a failed apply can be (re)applied.
            if (ApiConstants.REPOSITORY_IMPORT_STATE.AWAITING_CONFIRMATION != context.getState()
                    && ApiConstants.REPOSITORY_IMPORT_STATE.APPLY_FAILED != context.getState()) {
                // Any other state, e.g. APPLYING after a double submit, returns without an error,
                // so a repeated click does not start a second apply.
                return;
            }
            // Mark the session committed before releasing the repositories.
            context.setCommitted(true);
            // Clearing the earlier error, alert and progress lets a retry after APPLY_FAILED start
            // with a clean status.
            context.setErrorMessage(null);
            context.setAlert(null, null);
            context.resetApplyProgress();
            context.setState(ApiConstants.REPOSITORY_IMPORT_STATE.APPLYING);
            context.setChosenAction(action);
            // Copied under the lock only to be logged after the lock is left.
            expiredCount = context.getExpiredSavepointCount();
        }
        alerter.l7info("services.backup.repo.import.user.choice",
                sessionUuid, String.valueOf(action), expiredCount);

        // Without KEEP_FOREVER nothing is pinned: the repositories are released in the calling
        // thread, and a release failure shows up as APPLY_FAILED rather than an exception.
        if (ApiConstants.IMPORT_EXPIRED_RECOVERY_POINT_ACTION.KEEP_FOREVER != action) {
            // Nothing to pin: release the repositories within the request.
            repairInaccessibleRepositories(releaseRepositories(context));
            return;
        }

        // The queued task runs as the current user, or as the system account when the call carries
        // no user.
        BasicAccountInfo accountInfo = BasicAccountInfo.createCurrent();
        if (!accountInfo.hasUser()) {
            accountInfo = BasicAccountInfo.createSystem();
        }
        // Resolved in the calling thread and handed to the task, so the task works with the
        // control of the tenant that made this call.
        ApplyRunControl runControl = applyRunControls.get();
        try {
            taskExecutorService.queue(Lang.get("services.backup.repo.import.task.keep.forever"),
                    accountInfo, factory -> applyKeepForever(context, runControl));
        } catch (Throwable t) {
            // A queueing failure must not leave the session in APPLYING.
            alerter.error(t);
            // The session would otherwise stay APPLYING with no task to advance it.
            markApplyFailed(context, Utils.getDescription(t));
        }
    }

    /**
     * User cancellation: an unknown session is ignored, and requireStaleBeat=false marks it as not
     * cancelled by the product, so removal sends no notification.
     */
    public void cancel(String sessionUuid) {
        RepositoryImportSessionContext context = (RepositoryImportSessionContext) ephemeralDataService
                .get(SOURCE_BACKUP_REPOSITORY_IMPORT_SERVICE, sessionUuid);
        if (context == null) {
            return;
        }
        doCancel(context, "services.backup.repo.import.session.cancelled", false);
    }

    /**
     * Removes every repository still awaiting import approval, except Fi members whose parent has
     * since been approved, which are released and repaired instead.
     */
    public void removeUnapprovedImports() {
        List<BackupRepository> pending;
        try {
            // If the pending list cannot be read nothing is removed; the error is only logged.
            pending = repositoryService.getImportApprovalPending();
        } catch (Throwable t) {
            alerter.error(t);
            return;
        }
        // Parents are handled first; Fi members then follow the outcome of their parent.
        List<Long> parentIds = new ArrayList<>();
        List<Long> memberIds = new ArrayList<>();
        for (BackupRepository br : pending) {
            // A repository that is a Fi member but not itself the Fi job repository is handled as
            // a member; everything else, Fi parents included, as a parent.
            if (br.isFiJobRepositoryMember() && !br.isFiJobRepository()) {
                memberIds.add(br.getId());
            } else {
                parentIds.add(br.getId());
            }
        }
        // Parents go first so the member loop below can decide from each parent's fresh state.
        for (Long id : parentIds) {
            removeUnapprovedRepository(id);
        }
        List<Long> survivingParents = new ArrayList<>();
        List<Long> releasedMembers = new ArrayList<>();
        // Each member is handled in its own try, so one failure does not stop the rest.
        for (Long id : memberIds) {
            try {
                BackupRepository member = loadRepository(id);
                // Reloaded because removing a parent may already have removed or released the
                // member.
                if (member == null || !member.isImportApprovalPending()) {
                    continue;
                }
                BackupRepository parent = member.getFederatedRepositoryId() == null ? null
                        : loadRepository(member.getFederatedRepositoryId());
                // A missing or still-pending parent means the member goes too; e.g. a parent
                // removed above reloads as null, so its member is removed.
                if (parent == null || parent.isImportApprovalPending()) {
                    removeUnapprovedRepository(id);
                } else {
                    // The parent was approved, so its member is released with it.
                    alerter.l7info("services.backup.repo.import.member.released", String.valueOf(member));
                    // Clears the flag on this member only and remembers its id for repair.
                    repositoryService.setImportApprovalPending(id, false);
                    releasedMembers.add(id);
                }
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
        // Repair only the members released above.
        repairInaccessibleRepositories(releasedMembers);
        // Every parent id is passed through removeUnapprovedRepository a second time; the call
        // returns early for any repository that is gone or no longer pending.
        for (Long id : parentIds) {
            survivingParents.add(id);
        }
        for (Long id : survivingParents) {
            removeUnapprovedRepository(id);
        }
    }

    /**
     * Removes one repository if it still awaits approval; a notification follows only when a
     * keep-forever count was persisted for it.
     */
    private void removeUnapprovedRepository(Long repositoryId) {
        try {
            BackupRepository br = loadRepository(repositoryId);
            if (br == null || !br.isImportApprovalPending()) {
                return;
            }
            alerter.l7info("services.backup.repo.import.unapproved.removed", String.valueOf(br));
            // The persisted count, possibly null, decides in removeAndNotify whether a
            // cancellation notification is sent.
            removeAndNotify(repositoryId, br.getStateInfo().getImportKeepForeverCount());
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Attach callback: on success it counts expired savepoints, retries the node lock and moves
     * the session to APPLYING or AWAITING_CONFIRMATION; on failure it fails the session and
     * removes what was created.
     */
    void onRefreshFinished(RepositoryImportSessionContext context, boolean success, Throwable throwable) {
        try {
            synchronized (context.getLOCK()) {
                // A session already in a terminal state ignores the late callback.
                if (context.isTerminal()) {
                    // Already finished; nothing to do here.
                    return;
                }
            }
            // Runs before the failure check so that Fi members created by a failed attach are
            // still tracked for removal.
            collectCreatedRepositories(context);

            // Fails with the most specific wording the throwable offers, or a generic reason when
            // the attach reported no throwable.
            if (!success) {
                String reason = throwable == null
                        ? Lang.get("services.backup.repo.import.refresh.failed.unknown")
                        : Utils.getDescription(throwable);
                // Expected outcome: warning without stack trace.
                alerter.l7warn("services.backup.repo.import.refresh.failed", context.getSessionUuid(), reason);
                failWithRepositoryWording(context, throwable, reason);
                return;
            }
            // Counted before the context lock is taken, since counting queries the database.
            int expired = countExpiredSavepoints(context.getRepositoryId());
            alerter.l7info("services.backup.repo.import.refresh.finished", context.getSessionUuid(), expired);
            // The repository is reloaded for its current transporter host; this attempt retries up
            // to 5 times, unlike the zero-retry attempt in begin.
            acquireSessionLock(context, loadRepository(context.getRepositoryId()), SESSION_LOCK_RETRY);
            boolean cancelled;
            synchronized (context.getLOCK()) {
                // Checked again because the session may have failed or ended while the count and
                // lock calls ran.
                if (context.isTerminal()) {
                    return;
                }
                // The refresh is marked finished even when the session was cancelled, so the count
                // is available to later readers.
                context.setExpiredSavepointCount(expired);
                context.setRefreshFinished(true);
                // A cancel that arrived during the refresh set cancelled but did not remove
                // anything, because removal waits for this point.
                cancelled = context.isCancelled();
                if (!cancelled) {
                    // Nothing expired: approve automatically. Otherwise the user decides.
                    context.setState(expired == 0
                            ? ApiConstants.REPOSITORY_IMPORT_STATE.APPLYING
                            : ApiConstants.REPOSITORY_IMPORT_STATE.AWAITING_CONFIRMATION);
                    // Approval without a prompt counts as a commit, as complete() does for a user
                    // choice.
                    if (expired == 0) {
                        // Mirrors complete().
                        context.setCommitted(true);
                    }
                }
            }
            if (cancelled) {
                // cancel() deferred the removal until the refresh finished.
                finishCancellation(context);
                return;
            }
            if (expired == 0) {
                // Runs outside the context lock because it takes the exclusive finalization lock
                // and may release repositories.
                autoApprove(context);
            }
        } catch (Throwable t) {
            // Fail the session and discard the repositories instead of leaving it stuck.
            alerter.error(t);
            // Any unexpected exception, including one from autoApprove, fails the session and
            // removes the created repositories.
            failWithRepositoryWording(context, t, Utils.getDescription(t));
        }
    }

    /**
     * Approves a session with nothing expired under the exclusive finalization lock; if expired
     * savepoints show up meanwhile, it falls back to asking the user.
     */
    private void autoApprove(RepositoryImportSessionContext context) throws Exception {
        LockContainer lock = acquireFinalizationLock(context, null);
        // Without the lock the import cannot be finalized safely, so the session fails and its
        // repositories are removed.
        if (lock == null) {
            failAndRemove(context, Lang.get("services.backup.repo.import.finalize.locked.reason"));
            return;
        }
        // Stays empty on every path except a successful release, so the repair in finally does
        // nothing then.
        List<Long> releasedIds = List.of();
        try {
            // Recount under the lock: expired savepoints may have appeared since the refresh.
            int expired = countExpiredSavepoints(context.getRepositoryId());
            // The return still runs the finally block, so the lock is released and the released
            // ids are repaired.
            if (expired == 0) {
                releasedIds = releaseRepositories(context);
                return;
            }
            // E.g. 0 expired at refresh time but 3 now: the session goes back to
            // AWAITING_CONFIRMATION with a count of 3 and the commit is undone.
            alerter.l7info("services.backup.repo.import.refresh.finished", context.getSessionUuid(), expired);
            synchronized (context.getLOCK()) {
                if (context.isTerminal()) {
                    return;
                }
                context.setExpiredSavepointCount(expired);
                context.setCommitted(false);
                context.setState(ApiConstants.REPOSITORY_IMPORT_STATE.AWAITING_CONFIRMATION);
            }
        } finally {
            // Unlocking comes before the repair, so the queued refresh discoveries do not start
            // while this session still holds the lock.
            lockService.unlock(lock);
            repairInaccessibleRepositories(releasedIds);
        }
    }

    /**
     * Requests an exclusive APPLY_RETENTION lock on the imported repository; returns the container
     * only when every lock was granted and null otherwise.
     */
    private LockContainer acquireFinalizationLock(RepositoryImportSessionContext context,
                                                  StopListener stopListener) throws Exception {
        // Exclusive retention lock on the imported repository.
        LockContainer lock = lockService.lock(List.of(LockRequest.exclusive(
                loadRepository(context.getRepositoryId()), APPLY_LOCK_OWNER, true,
                LockingConstants.LOCK_REASON.APPLY_RETENTION)), finalizeLockRetry(stopListener));
        if (lock != null && lock.areAllGranted()) {
            return lock;
        }
        // A refusal caused by a stop request is not warned about; the caller reports the stop
        // instead.
        if (stopListener == null || !stopListener.isStopped()) {
            alerter.l7warn("services.backup.repo.import.finalize.locked", context.getSessionUuid());
        }
        return null;
    }

    /**
     * Fails without an alert title or description and without a lock refusal.
     */
    private void failAndRemove(RepositoryImportSessionContext context, String reason) {
        failAndRemove(context, reason, null, null);
    }

    /**
     * Fails with an alert but without a lock refusal.
     */
    private void failAndRemove(RepositoryImportSessionContext context, String reason,
                               String alertTitle, String alertDescription) {
        failAndRemove(context, reason, alertTitle, alertDescription, null);
    }

    /**
     * Records the failure, releases the node lock and, only if this call wins claimRemoval,
     * deletes the created repositories before setting FAILED.
     */
    private void failAndRemove(RepositoryImportSessionContext context, String reason,
            String alertTitle, String alertDescription, RepositoryLockRefusal lockRefusal) {
        boolean claimed;
        boolean cancelledByProduct;
        synchronized (context.getLOCK()) {
            // A terminal session keeps its outcome; a later failure does not overwrite it.
            if (context.isTerminal()) {
                return;
            }
            context.setErrorMessage(reason);
            context.setAlert(alertTitle, alertDescription);
            // A cancelled session gets no lock-refusal hint.
            context.setLockRefusal(context.isCancelled() ? null : lockRefusal);
            // Marked finished so that a cancel arriving later removes at once instead of waiting
            // for a refresh callback.
            context.setRefreshFinished(true);
            // Only the caller that wins the claim deletes; a concurrent finishCancellation or a
            // second failure skips deletion.
            claimed = context.claimRemoval();
            cancelledByProduct = context.isCancelledByProduct();
        }
        // The node lock is dropped before the synchronous removal.
        releaseSessionLock(context);
        if (claimed) {
            // The notify flag is the product-cancelled flag, so a failure on a session cancelled
            // for a lost heartbeat still reports its kept-forever count.
            removeCreatedRepositories(context, cancelledByProduct);
        }
        // Keep a terminal state set meanwhile; otherwise the session ends as FAILED.
        synchronized (context.getLOCK()) {
            // A cancel that arrived during removal clears the lock-refusal hint set above.
            if (context.isCancelled()) {
                context.setLockRefusal(null);
            }
            if (!context.isTerminal()) {
                context.setState(ApiConstants.REPOSITORY_IMPORT_STATE.FAILED);
            }
        }
    }

    /**
     * Fails the session with the most specific wording available: a lock refusal, a repository
     * alert text, or else the technical reason.
     */
    private void failWithRepositoryWording(RepositoryImportSessionContext context,
                                           Throwable throwable, String technicalReason) {
        // Tries the wordings in order: lock refusal, then repository alert text, then the
        // technical reason.
        RepositoryLockRefusal lockRefusal = BackupServiceException.findLockRefusal(throwable);
        if (lockRefusal != null) {
            failAndRemove(context, lockRefusal.alertDescription(), lockRefusal.alertTitle(),
                    lockRefusal.alertDescription(), lockRefusal);
            return;
        }
        String alertText = BackupServiceException.findRepositoryAlertText(throwable);
        // Without a repository alert the session shows the technical reason and no alert.
        if (alertText == null) {
            failAndRemove(context, technicalReason);
        } else {
            failAndRemove(context, alertText,
                    Lang.get("services.backup.alert.title4"), alertText);
        }
    }

    // Cooperative loop. The expired savepoints are re-listed on every pass; once the remainder is
    // small enough, the tail is finished under the finalization lock.
    void applyKeepForever(RepositoryImportSessionContext context, ApplyRunControl runControl) {
        // Once a stop was requested the task does not run; since running was not increased,
        // finish() must not be called, which is why this return sits before the try.
        if (!runControl.start()) {
            markApplyFailed(context, Lang.get("services.backup.repo.import.apply.stopped"));
            return;
        }
        try {
            // Seeded from the context, so a retry after APPLY_FAILED carries on from the earlier
            // count and uncommitted writes.
            KeepForeverProgress progress = startProgress(context);
            boolean tailReached = false;
            // E.g. 500 expired: passes 1-3 pin what attemptable allows, pass 4 only owed retries,
            // and at pass 5 a remainder still above 64 breaks out and fails as incomplete.
            for (int pass = 1; pass <= MAX_LOCKED_PASSES; pass++) {
                if (stopRequested(context, runControl)) {
                    return;
                }
                // Re-listed on every pass, so savepoints pinned or expiring meanwhile are
                // reflected.
                List<Long> targets = collectExpiredSavepointIds(context.getRepositoryId());
                // A remainder of 64 or fewer, including none, skips any more unlocked pinning.
                if (targets.size() <= LOCKED_TAIL_MAX) {
                    tailReached = true;
                    break;
                }
                // True only on pass 5, which may test for the tail but never pins.
                if (pass > MAX_LOCKED_PASSES - 1) {
                    break;
                }
                List<Long> attemptable = pass <= MAX_UNLOCKED_PASSES
                        ? progress.attemptable(targets)
                        : progress.owedRetry(targets);
                // An empty list means no savepoint left that this phase may try.
                if (attemptable.isEmpty()) {
                    // Nothing left worth attempting in this phase.
                    break;
                }
                synchronized (context.getLOCK()) {
                    // Shows the current remainder to the client while the pass runs.
                    context.setExpiredSavepointCount(targets.size());
                }
                pinKeepForever(context, attemptable, progress, runControl);
            }
            if (stopRequested(context, runControl)) {
                return;
            }
            // Leaving the loop above the tail size, by the pass limit or by an empty attemptable
            // list, ends the apply as failed.
            if (!tailReached) {
                failIncomplete(context, progress);
                return;
            }
            finalizeKeepForever(context, progress, runControl);
        } catch (FatalBulkSavepointRetentionException fatal) {
            alerter.error(fatal);
            // A systemic repository result or a failure with no repository result ends the whole
            // apply with alert wording.
            failSystemic(context, fatal);
        } catch (Throwable t) {
            alerter.error(t);
            markApplyFailed(context, Utils.getDescription(t));
        } finally {
            // Runs for every path past a successful start(), so stopAndAwait is woken even on
            // failure.
            runControl.finish();
        }
    }

    /**
     * Snapshot of the persisted counters, taken under the context lock.
     */
    private KeepForeverProgress startProgress(RepositoryImportSessionContext context) {
        KeepForeverProgress progress;
        synchronized (context.getLOCK()) {
            progress = new KeepForeverProgress(context.getKeepForeverCount(),
                    context.getUncommittedKeepForever());
        }
        return progress;
    }

    // Best effort: a failure is only logged.
    private void saveKeepForeverCount(RepositoryImportSessionContext context, int count) {
        try {
            repositoryService.setImportKeepForeverCount(context.getRepositoryId(), count);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Logs a systemic or repository-less failure, tries to attach a repository alert, and in every
     * case ends the session as APPLY_FAILED.
     */
    private void failSystemic(RepositoryImportSessionContext context,
                              FatalBulkSavepointRetentionException fatal) {
        String alertText = null;
        // A fatal exception with no repository result takes the branch the existing comment below
        // names.
        boolean director = fatal.getRepositoryResult() == null;
        try {
            // If resolving or attaching throws, alertText may still be null and the finally block
            // falls back to the technical wording.
            alertText = resolveSystemicAlertText(fatal);
            if (director) {
                // No repository result: the failure came from the Director.
                alerter.l7warn("services.backup.repo.import.apply.director",
                        context.getSessionUuid(), Utils.getDescription(fatal));
            } else {
                alerter.l7warn("services.backup.repo.import.apply.systemic",
                        context.getSessionUuid(), String.valueOf(fatal.getRepositoryResult()));
            }
            if (alertText != null) {
                attachSystemicAlert(fatal, alertText);
            }
        } catch (Throwable t) {
            alerter.error(t);
        } finally {
            // Use the repository alert text when there is one.
            if (alertText == null) {
                // Reached when no alert text is known or the lookup failed; the repository-less
                // case gets its own wrapped reason.
                markApplyFailed(context, director
                        ? Lang.get("services.backup.repo.import.apply.director.reason",
                                Utils.getDescription(fatal))
                        : Utils.getDescription(fatal));
            } else {
                // With alert text, the session carries the wrapped reason and the alert title and
                // text.
                markApplyFailed(context,
                        Lang.get("services.backup.repo.import.apply.systemic.reason", alertText),
                        Lang.get("services.backup.alert.title4"),
                        alertText);
            }
        }
    }

    private String resolveSystemicAlertText(FatalBulkSavepointRetentionException fatal)
            throws Exception {
        // The physical repository is preferred for the wording, the parent only when no physical
        // id is known.
        Long physicalId = fatal.getPhysicalRepositoryId();
        Long systemicId = physicalId != null ? physicalId : fatal.getParentRepositoryId();
        // Without a repository to ask or a result to word there is no alert text.
        if (systemicId == null || fatal.getRepositoryResult() == null) {
            return null;
        }
        BackupRepository failedRepository = loadRepository(systemicId);
        // The alert text is derived from the failed repository and the fatal repository result.
        return failedRepository == null ? null : AbstractRepositoryOperation
                .getRepositoryResponseAlertText(failedRepository,
                        new RepositoryCallResponse(fatal.getRepositoryResult(), false));
    }

    private void attachSystemicAlert(FatalBulkSavepointRetentionException fatal, String alertText)
            throws Exception {
        // Attach the alert to the parent repository when known, otherwise to the physical one.
        Long parentId = fatal.getParentRepositoryId() != null ? fatal.getParentRepositoryId()
                : fatal.getPhysicalRepositoryId();
        if (parentId == null) {
            return;
        }
        BackupRepository parent = loadRepository(parentId);
        if (parent == null) {
            return;
        }
        repositoryService.attachAlert(parent, new Alert(Long.valueOf(0L),
                Lang.get("services.backup.alert.title4"), alertText));
    }

    // Pins the given savepoints keep-forever in one bulk request, streaming progress to the session.
    private void pinKeepForever(RepositoryImportSessionContext context, List<Long> targets,
                                KeepForeverProgress progress, ApplyRunControl runControl)
            throws Exception {
        int target = targets.size();
        // Offset for the live progress; e.g. 120 pinned earlier, 50 targets and 10 updated so far
        // shows 130 of 170.
        int alreadyPinned = progress.updatedCount();
        // One-element array so the progress lambda can update the time of the last save.
        long[] savedAt = {0L};
        try {
            // One bulk request pins the targets: the size limit is skipped, the run control's stop
            // flag is polled, the systemic set aborts the request, and a failure without a
            // repository result aborts too.
            SavepointRetentionResult result = backupService.applyBulkSavepointRetention(
                    new BulkSavepointRetentionRequest()
                            .setSavepointIds(targets)
                            .setProtectedPolicy(Savepoint.PROTECTED_POLICY.KEEP_FOREVER)
                            .setSkipSizeLimit(true)
                            .setShouldStop(runControl::isStopRequested)
                            .setFatalResults(SYSTEMIC_REPOSITORY_RESULTS)
                            .setAbortOnDirectorFailure(true)
                            .setEscalatingResults(ESCALATING_REPOSITORY_RESULTS)
                            .setEscalationTracker(progress)
                            .setOnProgress(running -> {
                                // Live progress is written under the context lock so polling
                                // clients see a consistent pair.
                                synchronized (context.getLOCK()) {
                                    context.setApplyProgress(
                                            alreadyPinned + running.getUpdated().size(),
                                            alreadyPinned + target);
                                }
                                // Persist the count throttled, and always when a stop is requested.
                                long now = System.currentTimeMillis();
                                // Because savedAt starts at 0 the first progress callback always
                                // saves, then at most every 2 seconds.
                                if (runControl.isStopRequested()
                                        || now - savedAt[0] >= KEEP_FOREVER_COUNT_SAVE_INTERVAL_MS) {
                                    savedAt[0] = now;
                                    saveKeepForeverCount(context, progress.keptForeverCount());
                                }
                            }));
            // Records the full result against the targets so later passes know which savepoints
            // failed or are owed a retry.
            progress.record(result, targets);
        } catch (BulkSavepointRetentionAbortedException aborted) {
            // Keep what the aborted request already pinned.
            progress.recordPartial(aborted.getPartialResult());
            // Recorded before rethrowing, so savepoints already pinned count even when the apply
            // ends.
            throw aborted;
        } finally {
            // Runs on success, abort and any other exception alike, so the context and the
            // persisted count always match the progress object.
            int count = progress.keptForeverCount();
            synchronized (context.getLOCK()) {
                context.setKeepForeverCount(count);
                context.setUncommittedKeepForever(progress.uncommittedWrites());
            }
            saveKeepForeverCount(context, count);
        }
    }

    private void finalizeKeepForever(RepositoryImportSessionContext context,
                                     KeepForeverProgress progress, ApplyRunControl runControl)
            throws Exception {
        // The run control's stop flag can end the wait for the lock early.
        LockContainer lock = acquireFinalizationLock(context, runControl::isStopRequested);
        if (lock == null) {
            // A refusal caused by a stop is reported as stopped, not as locked.
            if (stopRequested(context, runControl)) {
                return;
            }
            markApplyFailed(context, Lang.get("services.backup.repo.import.finalize.locked.reason"));
            return;
        }
        // Under the lock, pin the remaining tail; the last pass only retries owed savepoints.
        List<Long> releasedIds = List.of();
        try {
            // Attempt counts start afresh under the lock, so savepoints used up in the unlocked
            // phase may be tried again.
            progress.resetAttempts();
            // Up to 7 passes: 1-5 use attemptable, 6 only owed retries, and 7 can only succeed on
            // an empty remainder or break.
            for (int pass = 1; pass <= MAX_LOCKED_PASSES + 2; pass++) {
                if (stopRequested(context, runControl)) {
                    return;
                }
                List<Long> remaining = collectExpiredSavepointIds(context.getRepositoryId());
                // Success needs an empty remainder; only then are the repositories released and
                // later repaired.
                if (remaining.isEmpty()) {
                    alerter.l7info("services.backup.repo.import.apply.finished",
                            context.getSessionUuid(), progress.updatedCount());
                    releasedIds = releaseRepositories(context);
                    return;
                }
                // A remainder that grew above 64 while the lock was held is not pinned under it;
                // the apply fails as incomplete.
                if (remaining.size() > LOCKED_TAIL_MAX || pass > MAX_LOCKED_PASSES + 1) {
                    break;
                }
                List<Long> attemptable = pass <= MAX_LOCKED_PASSES
                        ? progress.attemptable(remaining) : progress.owedRetry(remaining);
                if (attemptable.isEmpty()) {
                    break;
                }
                synchronized (context.getLOCK()) {
                    context.setExpiredSavepointCount(remaining.size());
                }
                pinKeepForever(context, attemptable, progress, runControl);
            }
            // Reached after any break or after the last pass with savepoints still expired.
            failIncomplete(context, progress);
        } finally {
            // The lock is released on every path, including stops and exceptions, before repairs
            // are queued.
            lockService.unlock(lock);
            repairInaccessibleRepositories(releasedIds);
        }
    }

    /**
     * Ends the apply as APPLY_FAILED, naming failed savepoints when progress knows of any, and
     * otherwise reporting that the set did not shrink to empty.
     */
    private void failIncomplete(RepositoryImportSessionContext context,
                                KeepForeverProgress progress) throws Exception {
        // Read the current expired set rather than the previous pass's leftover; a point that is
        // still expired but never failed is counted without an invented reason.
        List<Long> stillExpired = collectExpiredSavepointIds(context.getRepositoryId());
        // Only savepoints still expired now and known to have failed are counted, e.g. 3 still
        // expired with 2 failures gives a count of 2.
        List<Long> failed = progress.failedAmong(stillExpired);
        synchronized (context.getLOCK()) {
            context.setExpiredSavepointCount(stillExpired.size());
        }
        if (!failed.isEmpty()) {
            // Name the first failure's reason.
            String reason = String.valueOf(progress.reasonFor(failed.get(0)));
            alerter.l7warn("services.backup.repo.import.apply.failed.points",
                    context.getSessionUuid(), failed.size(), progress.updatedCount(), reason);
            markApplyFailed(context,
                    Lang.get("services.backup.repo.import.apply.failed.points.reason",
                            failed.size(), reason));
            return;
        }
        // No failure is known, but the set still is not empty. That is not success.
        alerter.l7warn("services.backup.repo.import.apply.not.converged",
                context.getSessionUuid(), progress.updatedCount(), stillExpired.size());
        // Expired savepoints remain with no recorded failure, so there is no specific reason to
        // name.
        markApplyFailed(context, Lang.get("services.backup.repo.import.apply.not.converged.reason"));
    }

    /**
     * Besides answering, it ends the session as APPLY_FAILED with the stopped reason when a stop
     * is requested.
     */
    private boolean stopRequested(RepositoryImportSessionContext context, ApplyRunControl runControl) {
        if (!runControl.isStopRequested()) {
            return false;
        }
        markApplyFailed(context, Lang.get("services.backup.repo.import.apply.stopped"));
        return true;
    }

    /**
     * Fails without alert fields, which also clears an earlier alert.
     */
    private void markApplyFailed(RepositoryImportSessionContext context, String reason) {
        markApplyFailed(context, reason, null, null);
    }

    /**
     * Ends an apply as APPLY_FAILED and undoes the commit; a terminal session is left as it is.
     */
    private void markApplyFailed(RepositoryImportSessionContext context, String reason,
                                 String alertTitle, String alertDescription) {
        synchronized (context.getLOCK()) {
            if (context.isTerminal()) {
                return;
            }
            context.setErrorMessage(reason);
            context.setAlert(alertTitle, alertDescription);
            context.setState(ApiConstants.REPOSITORY_IMPORT_STATE.APPLY_FAILED);
            // Uncommitted again, so complete() accepts another attempt from APPLY_FAILED.
            context.setCommitted(false);
        }
    }

    /**
     * Clears the approval-pending flag on every created repository in one call, marks the session
     * COMPLETED and returns the ids for repair, or an empty list after failing the session.
     */
    private List<Long> releaseRepositories(RepositoryImportSessionContext context) {
        List<Long> ids;
        synchronized (context.getLOCK()) {
            // Copied under the lock so the service call runs outside it on a stable list.
            ids = new ArrayList<>(context.getCreatedRepositoryIds());
        }
        try {
            // The primary repository id travels with the list in this call.
            repositoryService.setImportApprovalPending(ids, false, context.getRepositoryId());
        } catch (Throwable t) {
            // Report the failure on the session instead of throwing.
            alerter.error(t);
            alerter.l7warn("services.backup.repo.import.release.failed", context.getSessionUuid(),
                    String.valueOf(ids));
            markApplyFailed(context,
                    Lang.get("services.backup.repo.import.release.failed.reason", ids.size()));
            // An empty list means the caller's repair step does nothing.
            return List.of();
        }
        synchronized (context.getLOCK()) {
            // COMPLETED is set only after the flags were cleared successfully.
            context.setState(ApiConstants.REPOSITORY_IMPORT_STATE.COMPLETED);
        }
        // Released after completion, since the node lock served only while the import was staged.
        releaseSessionLock(context);
        alerter.l7info("services.backup.repo.import.session.completed", context.getSessionUuid());
        return ids;
    }

    // Queues an asynchronous refresh discovery for each released repository left inaccessible.
    // A member is skipped when its parent is repaired as well.
    private void repairInaccessibleRepositories(List<Long> releasedIds) {
        // First phase collects the released repositories whose state is INACCESSIBLE; a lookup
        // failure only skips that id.
        List<BackupRepository> damaged = new ArrayList<>();
        Set<Long> damagedIds = new HashSet<>();
        for (Long id : releasedIds) {
            try {
                BackupRepository br = gr.get(BackupRepository.class, id);
                if (br != null && br.getStateInfo() != null && Stateful.STATE.INACCESSIBLE
                        .equals(br.getStateInfo().getState())) {
                    damaged.add(br);
                    damagedIds.add(id);
                }
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
        // Second phase queues one refresh discovery per damaged repository; each request has its
        // own try.
        for (BackupRepository br : damaged) {
            try {
                Long parentId = br.getFederatedRepositoryId();
                // A repository whose federated id is its own id is never skipped here.
                if (parentId != null && !parentId.equals(br.getId())
                        && damagedIds.contains(parentId)) {
                    continue;
                }
                DiscoverBackupRepositoryRequest request = new DiscoverBackupRepositoryRequest()
                        .setBr(br)
                        .setDiscoveryType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.REFRESH)
                        .setDiscoveryFallbackType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.REFRESH);
                // Asynchronous and silent, and not skipped when its lock is busy.
                request.setAsync(true).setSkipOnLockFail(false).setSilent(true);
                backupService.discover(request);
                alerter.l7info("services.backup.repo.import.repair.queued", String.valueOf(br.getId()));
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Answers the ephemeral service's prolong question: true keeps the session alive.
     */
    private boolean shouldKeepSession(RepositoryImportSessionContext context) {
        synchronized (context.getLOCK()) {
            if (context.isTerminal()) {
                // A terminal session is kept only while a lock takeover is offered and the client is alive.
                return context.isLockTakeoverOffered() && context.isHeartbeatRecent(HEARTBEAT_TOLERANCE_SECONDS);
            }
            // A session whose removal is not allowed is always kept; otherwise only while the
            // heartbeat is recent and the tenant has no stop pending, e.g. a 60-second-old
            // heartbeat lets it expire and triggers the lost-heartbeat cancellation.
            return !context.isRemovalAllowed()
                    || (context.isHeartbeatRecent(HEARTBEAT_TOLERANCE_SECONDS)
                    && !applyRunControls.get().isStopRequested());
        }
    }

    /**
     * Product-initiated cancellation: it requires a stale heartbeat and later sends a notification
     * on removal.
     */
    private void handleHeartbeatLost(RepositoryImportSessionContext context) {
        doCancel(context, "services.backup.repo.import.heartbeat.lost", true);
    }

    /**
     * Marks the session cancelled and removes at once if the refresh is finished; otherwise
     * onRefreshFinished finishes the cancellation.
     */
    private void doCancel(RepositoryImportSessionContext context, String messageKey, boolean requireStaleBeat) {
        boolean removeNow;
        synchronized (context.getLOCK()) {
            // A session whose removal is not allowed is never cancelled by this path.
            if (!context.isRemovalAllowed()) {
                return;
            }
            // A heartbeat that became recent again means the client is back, so the product
            // cancellation is dropped.
            if (requireStaleBeat && context.isHeartbeatRecent(HEARTBEAT_TOLERANCE_SECONDS)) {
                return;
            }
            if (!context.isCancelled()) {
                // Only the first cancellation decides whether the product cancelled it.
                context.setCancelledByProduct(requireStaleBeat);
            }
            context.setCancelled(true);
            // While the refresh runs, removal is left to onRefreshFinished.
            removeNow = context.isRefreshFinished();
        }
        alerter.l7info(messageKey, context.getSessionUuid());
        // Removal runs outside the context lock because it deletes repositories synchronously.
        if (removeNow) {
            finishCancellation(context);
        }
    }

    /**
     * Releases the node lock, deletes the created repositories if this call wins the removal
     * claim, and sets CANCELLED.
     */
    private void finishCancellation(RepositoryImportSessionContext context) {
        boolean claimed;
        boolean cancelledByProduct;
        synchronized (context.getLOCK()) {
            // Shares the claim with failAndRemove, so at most one of them deletes.
            claimed = context.claimRemoval();
            cancelledByProduct = context.isCancelledByProduct();
        }
        releaseSessionLock(context);
        if (claimed) {
            removeCreatedRepositories(context, cancelledByProduct);
        }
        synchronized (context.getLOCK()) {
            // CANCELLED is set whether or not this call won the claim.
            context.setState(ApiConstants.REPOSITORY_IMPORT_STATE.CANCELLED);
        }
    }

    /**
     * After an attach, adds the Fi members of a Fi job repository to the created list and marks
     * each as approval pending, so they are released or removed together with the parent.
     */
    private void collectCreatedRepositories(RepositoryImportSessionContext context) throws Exception {
        List<Long> memberIds = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                List<Long> ids = new ArrayList<>();
                BackupRepository br = gr.get(BackupRepository.class, context.getRepositoryId());
                if (br != null && br.isFiJobRepository()) {
                    // The federated members other than the parent itself.
                    for (BackupRepository member : backupService.getAllFederatedRepositoryMember(br)) {
                        // The member list includes the parent itself, which is already tracked by
                        // begin.
                        if (!member.getId().equals(br.getId())) {
                            ids.add(member.getId());
                        }
                    }
                }
                return (T) ids;
            }
        });
        for (Long memberId : memberIds) {
            synchronized (context.getLOCK()) {
                // Guards against duplicates, so calling this again leaves one entry per member.
                if (!context.getCreatedRepositoryIds().contains(memberId)) {
                    context.getCreatedRepositoryIds().add(memberId);
                }
            }
            // The flag is set again for every member on each call, including ones already tracked.
            repositoryService.setImportApprovalPending(memberId, true);
        }
    }

    /**
     * Deletes the session's primary repository and sends the cancellation notification only for
     * product-initiated removals.
     */
    private void removeCreatedRepositories(RepositoryImportSessionContext context, boolean notify) {
        // Callers reach here only after claiming the removal. A deletion failure is only logged.
        Long repositoryId = context.getRepositoryId();
        Integer keptForever = null;
        // Product cancellation: the in-memory count is persisted first and becomes the
        // notification's count.
        if (notify) {
            synchronized (context.getLOCK()) {
                keptForever = context.getKeepForeverCount();
            }
            // Persist the final count before removing, so the notification reports it.
            saveKeepForeverCount(context, keptForever);
        } else {
            // Clear the staged count; this removal sends no notification.
            try {
                // A null count clears what was staged; keptForever stays null, so removeAndNotify
                // sends nothing.
                repositoryService.setImportKeepForeverCount(repositoryId, null);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
        try {
            // Deletion failures are logged and warned about but do not stop the caller from
            // setting a final state.
            removeAndNotify(repositoryId, keptForever);
        } catch (Throwable t) {
            alerter.error(t);
            alerter.l7warn("services.backup.repo.import.cleanup.failed",
                    context.getSessionUuid(), String.valueOf(repositoryId), Utils.getDescription(t));
        }
    }

    /**
     * Reads the repository first for its desired name, which is gone after removal; a missing
     * repository means nothing to do.
     */
    private void removeAndNotify(Long repositoryId, Integer keptForever) throws Exception {
        BackupRepository br = loadRepository(repositoryId);
        if (br == null) {
            return;
        }
        removeRepository(repositoryId);
        if (keptForever != null) {
            notifyImportCancelled(repositoryId, br.getNameDesired(), keptForever);
        }
    }

    /**
     * Sends the warning event only if the repository can no longer be loaded; a lookup failure is
     * only logged.
     */
    private void notifyImportCancelled(Long repositoryId, String repositoryName, int keptForever) {
        try {
            // Notify only when the repository is really gone.
            if (loadRepository(repositoryId) != null) {
                return;
            }
            alerter.alarmWarning(EventConstants.SOURCE.BACKUP,
                    new EventError495(repositoryName, keptForever));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Removes without destroying, synchronously, as a user-initiated request; a repository already
     * gone is skipped.
     */
    private void removeRepository(Long repositoryId) throws Exception {
        BackupRepository br = loadRepository(repositoryId);
        if (br == null) {
            return;
        }
        RemoveBackupRepositoryRequest request = new RemoveBackupRepositoryRequest()
                .setBackupRepository(br)
                .setDestroy(false);
        // Remove synchronously.
        request.setAsync(false);
        request.setInitiator(AbstractRequest.INITIATOR.USER);
        backupService.remove(request);
    }

    /**
     * Each load runs in its own read closure; the result is null when no repository has that id.
     */
    private BackupRepository loadRepository(Long repositoryId) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                return (T) gr.get(BackupRepository.class, repositoryId);
            }
        });
    }

    // Object-locked repositories judge expiry by the repository's clock, others by the local clock.
    private DateTime expirationReference(BackupRepository br) throws Exception {
        // A null repository falls back to the local clock.
        return br != null && br.isImmutableObjectLockSupported()
                ? repositoryService.getRepositoryTime(br)
                : DatetimeUtils.getCurrentDatetime();
    }

    // Number of expired savepoints in the repository, capped at Integer.MAX_VALUE.
    private int countExpiredSavepoints(Long repositoryId) throws Exception {
        // Counted in one read closure with the same clock choice as collectExpiredSavepointIds.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                BackupRepository br = gr.get(BackupRepository.class, repositoryId);
                long count = savepointDao.countExpiredSavepointsByRepository(
                        repositoryId, expirationReference(br));
                // E.g. a count of 3000000000 is reported as 2147483647.
                return (T) Integer.valueOf((int) Math.min(count, Integer.MAX_VALUE));
            }
        });
    }

    // Ids of the repository's expired savepoints.
    private List<Long> collectExpiredSavepointIds(Long repositoryId) throws Exception {
        // Returns a new mutable list each call; the passes re-list rather than reuse an earlier
        // list.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                List<Long> ids = new ArrayList<>();
                BackupRepository br = gr.get(BackupRepository.class, repositoryId);
                DateTime expirationDatetime = expirationReference(br);
                ids.addAll(savepointDao.getExpiredSavepointIdsByRepository(repositoryId,expirationDatetime));
                return (T) ids;
            }
        });
    }

    // Counts the running keep-forever tasks of a tenant and remembers the stop requested when the
    // tenant is disabled: no task starts once a stop was requested.
    static class ApplyRunControl {
        /**
         * Set by stopAndAwait and never cleared; tenantEnable replaces the whole control instead.
         */
        private boolean stopRequested;
        /**
         * Number of tasks that started and have not finished yet.
         */
        private int running;

        /**
         * Refuses once a stop is requested; otherwise counts the task as running.
         */
        synchronized boolean start() {
            if (stopRequested) {
                return false;
            }
            running++;
            return true;
        }

        /**
         * Never goes below zero, and notifyAll wakes a waiting stopAndAwait to check the count
         * again.
         */
        synchronized void finish() {
            if (running > 0) {
                running--;
            }
            notifyAll();
        }

        boolean isStopRequested() {
            // An interrupted worker thread counts as a stop request without clearing its interrupt
            // flag.
            if (Thread.currentThread().isInterrupted()) {
                return true;
            }
            synchronized (this) {
                return stopRequested;
            }
        }

        // Requests a stop and waits, bounded by the timeout, until no task is running.
        synchronized boolean stopAndAwait(int timeoutSeconds) throws InterruptedException {
            stopRequested = true;
            // E.g. 60 seconds gives a deadline 60000 ms from now.
            long deadline = System.currentTimeMillis() + (timeoutSeconds * 1000L);
            while (running > 0) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    return false;
                }
                // wait releases the monitor so finish() can enter; the loop checks the count again
                // after each wake-up.
                wait(remaining);
            }
            return true;
        }
    }
}
