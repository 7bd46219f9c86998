/*
 * Holds the mutable state of one repository import session: lifecycle state, savepoint counters,
 * keep-forever carry-over, alert text, transporter lock refusal details and heartbeat. Fluent
 * setters return this for chaining. Two one-shot latches, claimRemoval and claimLockTakeover, let
 * only the first caller proceed, and setLockRefusal re-arms the takeover latch. No method here
 * synchronizes. getLOCK exposes a monitor for callers to guard compound updates, and the counters
 * are volatile so they can be read without it.
 */
package com.company.product.services.backup.core.model;

import com.company.product.api.constants.ApiConstants;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * State of one in-progress repository import. {@link #lastHeartbeat} backs the liveness check.
 */
public class RepositoryImportSessionContext {

    /**
     * Handed out through getLOCK. claimRemoval and claimLockTakeover check and then set their
     * flags without holding it, so they are exclusive across threads only when the caller
     * synchronizes on this object.
     */
    private final Object LOCK = new Object();

    private String sessionUuid;
    private Long repositoryId;
    /**
     * The getter returns this same list, so ids are added to it in place rather than replaced.
     */
    private final List<Long> createdRepositoryIds = new ArrayList<>();
    private volatile int expiredSavepointCount;
    /**
     * Progress of the apply phase; the target only grows until reset.
     */
    private volatile int appliedSavepointCount;
    /**
     * setApplyProgress writes this and appliedSavepointCount as two separate volatile writes, so a
     * reader can briefly see a new applied count alongside the old target.
     */
    private volatile int targetSavepointCount;
    private int keepForeverCount;
    /**
     * Starts as the immutable empty set, so adding to it fails. Carried-over ids arrive by
     * replacing it through setUncommittedKeepForever.
     */
    private Set<Long> uncommittedKeepForever = Collections.emptySet();
    /**
     * New sessions start in REFRESHING, which is not terminal, so they stay removable until
     * committed.
     */
    private ApiConstants.REPOSITORY_IMPORT_STATE state = ApiConstants.REPOSITORY_IMPORT_STATE.REFRESHING;
    private String errorMessage;
    private String alertTitle;
    private String alertDescription;
    /**
     * Whether the transporter lock refused with a takeover offer. Set by {@link #setLockRefusal}.
     */
    private boolean lockTakeoverOffered;
    private String lockHolderText;
    private Long lockTakeoverTransporterId;
    /**
     * Whether the offered takeover was already claimed; see {@link #claimLockTakeover()}.
     */
    private boolean lockTakeoverClaimed;
    private String storageIdentity;
    private boolean committed;
    private boolean cancelled;
    private boolean cancelledByProduct;
    private boolean refreshFinished;
    /**
     * Latched by the first {@link #claimRemoval()}.
     */
    private boolean removalClaimed;
    private ApiConstants.IMPORT_EXPIRED_RECOVERY_POINT_ACTION chosenAction;
    private String transporterLockUuid;
    private boolean sessionRemoved;
    /**
     * Set at construction, so a new session passes isHeartbeatRecent before its first touch.
     */
    private DateTime lastHeartbeat = DatetimeUtils.getCurrentDatetime();

    public Object getLOCK() {
        return LOCK;
    }

    public boolean isTerminal() {
        return ApiConstants.REPOSITORY_IMPORT_STATE.COMPLETED == state
            || ApiConstants.REPOSITORY_IMPORT_STATE.FAILED == state
            || ApiConstants.REPOSITORY_IMPORT_STATE.CANCELLED == state;
    }

    /**
     * Whether this session may still be removed: it has not been committed and is not terminal.
     */
    public boolean isRemovalAllowed() {
        // An uncommitted session in REFRESHING may be removed. Once it is committed, or in
        // COMPLETED, FAILED or CANCELLED, it may not.
        return !committed && !isTerminal();
    }

    /**
     * Claims removal of this session; false if it was already claimed.
     */
    public boolean claimRemoval() {
        if (removalClaimed) {
            return false;
        }
        // Nothing in this class clears the flag, so every later call returns false for the life of
        // the object.
        removalClaimed = true;
        return true;
    }

    public ApiConstants.IMPORT_EXPIRED_RECOVERY_POINT_ACTION getChosenAction() {
        return chosenAction;
    }

    public RepositoryImportSessionContext setChosenAction(ApiConstants.IMPORT_EXPIRED_RECOVERY_POINT_ACTION chosenAction) {
        this.chosenAction = chosenAction;
        return this;
    }

    public void touch() {
        this.lastHeartbeat = DatetimeUtils.getCurrentDatetime();
    }

    /** True when the session was touched within the last {@code toleranceSeconds}. */
    public boolean isHeartbeatRecent(int toleranceSeconds) {
        // isAfter is strict. With toleranceSeconds 30, a touch 20 seconds ago counts as recent,
        // while one 40 seconds ago or exactly 30 seconds ago does not.
        return lastHeartbeat != null && lastHeartbeat.isAfter(DatetimeUtils.getCurrentDatetime().minusSeconds(toleranceSeconds));
    }

    public String getSessionUuid() {
        return sessionUuid;
    }

    public RepositoryImportSessionContext setSessionUuid(String sessionUuid) {
        this.sessionUuid = sessionUuid;
        return this;
    }

    public boolean isSessionRemoved() {
        return sessionRemoved;
    }

    public RepositoryImportSessionContext setSessionRemoved(boolean sessionRemoved) {
        this.sessionRemoved = sessionRemoved;
        return this;
    }

    public String getTransporterLockUuid() {
        return transporterLockUuid;
    }

    public RepositoryImportSessionContext setTransporterLockUuid(String transporterLockUuid) {
        this.transporterLockUuid = transporterLockUuid;
        return this;
    }

    public Long getRepositoryId() {
        return repositoryId;
    }

    public RepositoryImportSessionContext setRepositoryId(Long repositoryId) {
        this.repositoryId = repositoryId;
        return this;
    }

    public List<Long> getCreatedRepositoryIds() {
        return createdRepositoryIds;
    }

    public int getExpiredSavepointCount() {
        return expiredSavepointCount;
    }

    public RepositoryImportSessionContext setExpiredSavepointCount(int expiredSavepointCount) {
        this.expiredSavepointCount = expiredSavepointCount;
        return this;
    }

    public int getAppliedSavepointCount() {
        return appliedSavepointCount;
    }

    public int getTargetSavepointCount() {
        return targetSavepointCount;
    }

    /**
     * Sets the applied count; the target never shrinks.
     */
    public RepositoryImportSessionContext setApplyProgress(int appliedSavepointCount, int targetSavepointCount) {
        this.appliedSavepointCount = appliedSavepointCount;
        // After setApplyProgress(5, 10), a call with (7, 8) stores applied 7 but keeps the target
        // at 10. The applied count itself may go down. Only resetApplyProgress lowers the target,
        // to 0.
        this.targetSavepointCount = Math.max(this.targetSavepointCount, targetSavepointCount);
        return this;
    }

    public RepositoryImportSessionContext resetApplyProgress() {
        this.appliedSavepointCount = 0;
        this.targetSavepointCount = 0;
        return this;
    }

    public int getKeepForeverCount() {
        return keepForeverCount;
    }

    public RepositoryImportSessionContext setKeepForeverCount(int keepForeverCount) {
        this.keepForeverCount = keepForeverCount;
        return this;
    }

    public Set<Long> getUncommittedKeepForever() {
        return uncommittedKeepForever;
    }

    public RepositoryImportSessionContext setUncommittedKeepForever(Set<Long> uncommittedKeepForever) {
        // Stores the caller's set reference as given.
        this.uncommittedKeepForever = uncommittedKeepForever;
        return this;
    }

    public ApiConstants.REPOSITORY_IMPORT_STATE getState() {
        return state;
    }

    public RepositoryImportSessionContext setState(ApiConstants.REPOSITORY_IMPORT_STATE state) {
        this.state = state;
        return this;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public RepositoryImportSessionContext setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    public String getAlertTitle() {
        return alertTitle;
    }

    public String getAlertDescription() {
        return alertDescription;
    }

    /** Sets the alert title and description together. */
    public RepositoryImportSessionContext setAlert(String alertTitle, String alertDescription) {
        this.alertTitle = alertTitle;
        this.alertDescription = alertDescription;
        return this;
    }

    public boolean isLockTakeoverOffered() {
        return lockTakeoverOffered;
    }

    public String getLockHolderText() {
        return lockHolderText;
    }

    public Long getLockTakeoverTransporterId() {
        return lockTakeoverTransporterId;
    }

    public String getStorageIdentity() {
        return storageIdentity;
    }

    public RepositoryImportSessionContext setStorageIdentity(String storageIdentity) {
        this.storageIdentity = storageIdentity;
        return this;
    }

    /**
     * Records (or clears, for null or a refusal without offer) the takeover offer, the holder
     * text and the transporter, and resets the takeover claim.
     */
    public RepositoryImportSessionContext setLockRefusal(RepositoryLockRefusal refusal) {
        // A takeover counts as offered only for a non-null refusal whose isTakeoverOffered is
        // true. Otherwise the holder text and transporter id are set to null rather than kept from
        // an earlier refusal.
        this.lockTakeoverOffered = refusal != null && refusal.isTakeoverOffered();
        this.lockHolderText = lockTakeoverOffered ? refusal.lockHolderText() : null;
        this.lockTakeoverTransporterId = lockTakeoverOffered ? refusal.transporterId() : null;
        // Resetting the claim re-arms claimLockTakeover, so each new offer can be claimed once.
        this.lockTakeoverClaimed = false;
        return this;
    }

    /**
     * True only the first time it is called after a takeover was offered, unless the session
     * was cancelled.
     */
    public boolean claimLockTakeover() {
        // Cancellation blocks the claim without using it up: if the session is later set back to
        // not cancelled, the offer can still be claimed.
        if (!lockTakeoverOffered || lockTakeoverClaimed || cancelled) {
            return false;
        }
        lockTakeoverClaimed = true;
        return true;
    }

    public boolean isCommitted() {
        return committed;
    }

    public RepositoryImportSessionContext setCommitted(boolean committed) {
        this.committed = committed;
        return this;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public RepositoryImportSessionContext setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
        return this;
    }

    public boolean isCancelledByProduct() {
        return cancelledByProduct;
    }

    public RepositoryImportSessionContext setCancelledByProduct(boolean cancelledByProduct) {
        this.cancelledByProduct = cancelledByProduct;
        return this;
    }

    public boolean isRefreshFinished() {
        return refreshFinished;
    }

    public RepositoryImportSessionContext setRefreshFinished(boolean refreshFinished) {
        this.refreshFinished = refreshFinished;
        return this;
    }

    @Override
    public String toString() {
        // Shows only identity, state, expired count and the commit and cancel flags; alert, lock
        // and heartbeat fields are left out.
        return "RepositoryImportSession{uuid=" + sessionUuid + ", repositoryId=" + repositoryId + ", state=" + state +
            ", expiredCount=" + expiredSavepointCount + ", committed=" + committed + ", cancelled=" + cancelled + "}";
    }
}
