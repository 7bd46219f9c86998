package com.company.product.services.job.management.core.operations;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.version.VersionService;

import java.util.Collection;

import org.springframework.stereotype.Component;

@Component
public class ManageJobLockingOperation extends AbstractJobManagementOperation {

    /**
     * The owner label is looked up once, when the class is initialised.
     */
    private static final LockOwner LOCK_OWNER_RUNNING_JOB = LockOwner.create(Lang.get("services.job.lock.job.running", new Object[0]));
    /**
     * Running-job locks are taken on a string identifier rather than on the job entity. Id 42
     * gives "JOB_RUNNING_42".
     */
    private static final String JOB_RUNNING_IDENTIFIER_PREFIX = "JOB_RUNNING_";

    public String lockJobForEditing(Job job) throws JobServiceException {
        try {
            // A refused lock throws inside the try block. The catch below wraps it again, so the
            // localised message travels as the cause.
            LockResult lock = lockService.lock (LockRequest.exclusive (job, DEFAULT_LOCK_OWNER, 15000L, false, LockingConstants.LOCK_REASON.EDIT));
            if (lock.notGranted ()) {
                throw new JobServiceException (Lang.get ("services.job.cant.lock2", LockUtils.getBlockingActivity (lock, gr)));
            }

            return lock.getUuid ();
        } catch (Throwable t) {
            throw new JobServiceException (t);
        }
    }

    public String lockRunningJobForEditing (Long id) throws JobServiceException {
        try {
            LockResult lock = lockService.lock (LockRequest.exclusive(getJobRunningLockIdentifier(id), LOCK_OWNER_RUNNING_JOB, 15000L, LockingConstants.LOCK_REASON.EDIT_RUNNING_JOB, false));
            if (lock.notGranted ()) {
                throw new JobServiceException(Lang.get("services.job.cant.lock3", LockUtils.getBlockingActivity(lock, gr)));
            }
            return lock.getUuid ();
        } catch (Throwable t) {
            throw new JobServiceException (t);
        }
    }

    public boolean isLockRunningJobForEditing(final Long id) throws JobServiceException {
        try {
            // The request only derives the type and id of the running-job lock. Owner and timeout
            // play no part in the status check.
            final LockRequest lockRequest = LockRequest.exclusive(getJobRunningLockIdentifier(id), null, null);
            final Collection<LockingConstants.LOCK_REASON> lockReasons =
                    lockService.getLockedStatus(lockRequest.getType(), lockRequest.getId()).getLockReasons();
            return lockReasons.contains(LockingConstants.LOCK_REASON.EDIT_RUNNING_JOB);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Extend the lock on the job.
     * 
     * @param uuid UUID of the held lock
     * @param id id of the job
     * @param editRunningJob - if editing a job that is currently running or not
     * @return the UUID of the refreshed lock, or null if the lock was lost
     */
    public String refreshExclusiveLock (String uuid, Long id, boolean editRunningJob) throws JobServiceException {
        // Lock service failures are wrapped in the exception. A null or refused result is not an
        // error: it logs a warning and returns null.
        LockResult result;
        try {
            LockRequest target = editLockTarget(id, editRunningJob);
            result = lockService.refresh(uuid, target.getType(), target.getId(),
                    LockService.LOCK_TYPE.EXCLUSIVE, target.getOwner(),
                    target.getLockReason(), 15000L, null);
        } catch (Throwable t) {
            throw new JobServiceException (t);
        }
        if (null != result && result.granted()) {
            return result.getUuid();
        }
        alerter.l7warn ("services.job.edit.lock.lost", id);
        return null;
    }

    /**
     * Claim an edit lock on the specified job, returning a LockResult. The lock must be completed using
     * {@link #completeEditLock(String)}, or cancelled with {@link #releaseEditLock(String)}.
     * <p>
     * If the job is currently running, the claim is made on the running job's identifier, otherwise on the job itself.
     *
     * @param originUuid UUID of the claim
     * @param id id of the job
     * @param editRunningJob - if editing a job that is currently running or not
     * @return granted lock result on success, otherwise locked result detailing who holds the lock
     */
    public LockResult claimEditLock(final String originUuid, final Long id, boolean editRunningJob) throws JobServiceException {
        try {
            LockRequest target = editLockTarget(id, editRunningJob);
            return lockService.claimTimedLock(originUuid, target.getType(), target.getId(), LockService.LOCK_TYPE.EXCLUSIVE,target.getOwner(), target.getLockReason());
        } catch (Throwable t) {
            throw new JobServiceException (t);
        }
    }

    /**
     * Release a lock claim held, if present, allowing its replacement by another lock.
     * Errors are not rethrown, but logged.
     *
     * @param originUuid claim UUID previously held
     */
    public void releaseEditLock(final String originUuid) {
        // Errors are logged rather than thrown, so cleanup paths can call this unconditionally.
        try {
            lockService.releaseClaim(originUuid);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * If the claim has not expired; complete it, thereby converting it into a full lock on the supplied resource.
     *
     * @param originUuid claim UUID previously held
     * @return true if the completion occurred, false if the claim no longer exists (e.g. expired, released)
     */
    public boolean completeEditLock(final String originUuid) {
        // With no try block here, whatever completeClaim throws reaches the caller unwrapped.
        return lockService.completeClaim(originUuid);
    }

    /**
     * Shared by refresh and claim. isLocked and replaceTimedLock build the same two targets
     * inline, so keep them in step.
     */
    private LockRequest editLockTarget(Long id, boolean editRunningJob) {
        if (editRunningJob) {
            return LockRequest.exclusive(getJobRunningLockIdentifier(id), LOCK_OWNER_RUNNING_JOB, 15000L, LockingConstants.LOCK_REASON.EDIT_RUNNING_JOB, false);
        } else {
            return LockRequest.exclusive(ResourceConstants.TYPE.JOB, id, DEFAULT_LOCK_OWNER, false, LockingConstants.LOCK_REASON.EDIT);
        }
    }

    public void dropLock (String uuid) throws JobServiceException {
        try {
            lockService.unlock(uuid);
        } catch (Throwable t) {
            throw new JobServiceException (t);
        }
    }

    public boolean isLocked(String uuid, Long id, boolean isRunningJob) throws JobServiceException {
        try {
            // Unboxing a null id throws a NullPointerException, which the catch wraps into a
            // JobServiceException.
            long lockId = id;
            HasTypeId type = ResourceConstants.TYPE.JOB;

            if (isRunningJob) {
                LockRequest runningJobRequest = LockRequest.exclusive(getJobRunningLockIdentifier(id), null, null);
                lockId = runningJobRequest.getId();
                type = runningJobRequest.getType();
            }

            return lockService.isLocked(uuid, type, lockId);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Remove the existing timed lock claim against the target, and replace it with a new claim with the
     * lock reason matching the job's state.
     *
     * @param initiatorUuid  a lock for this target must have been previously issued
     * @param id id of the job
     * @param isRunningJob if the job is currently running or not
     * @return the result of the replacement
     */
    public LockResult replaceTimedLock(String initiatorUuid, Long id, boolean isRunningJob) throws JobServiceException {
        try {
            // Defaults describe the plain job lock. The running-job branch swaps in type, id,
            // owner and reason together.
            long lockId = id;
            HasTypeId type = ResourceConstants.TYPE.JOB;
            LockOwner owner = DEFAULT_LOCK_OWNER;
            LockingConstants.LOCK_REASON lockReason = LockingConstants.LOCK_REASON.EDIT;

            if (isRunningJob) {
                LockRequest runningJobRequest = LockRequest.exclusive(getJobRunningLockIdentifier(id), null, null);
                lockId = runningJobRequest.getId();
                type = runningJobRequest.getType();
                owner = LOCK_OWNER_RUNNING_JOB;
                lockReason = LockingConstants.LOCK_REASON.EDIT_RUNNING_JOB;
            }

            return lockService.replaceTimedLock(initiatorUuid, type, lockId,
                    LockService.LOCK_TYPE.EXCLUSIVE, owner, lockReason);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    private static String getJobRunningLockIdentifier (Long id) {
        return JOB_RUNNING_IDENTIFIER_PREFIX + id;
    }

    // throws a JobServiceException if unable to obtain the lock
    public LockResult lockJobForMerging(Job job) throws JobServiceException {
        try {
            // Production mode passes 15000L, any other mode 50L. The remaining arguments are
            // identical.
            LockResult lock = lockService.lock(VersionService.isProductionMode() ? LockRequest.exclusive (job, DEFAULT_LOCK_OWNER, 15000L, true, LockingConstants.LOCK_REASON.MERGE_JOB) : LockRequest.exclusive (job, DEFAULT_LOCK_OWNER, 50L, true, LockingConstants.LOCK_REASON.MERGE_JOB));

            if (lock.notGranted()) {
                throw new JobServiceException(Lang.get("services.job.cant.lock5", LockUtils.getBlockingActivity(lock, gr)));
            }

            return lock;
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    // throws a JobServiceException if unable to obtain the lock
    public LockResult lockRunningJobForMerging (Long id) throws JobServiceException {
        try {
            LockResult lock = lockService.lock (LockRequest.exclusive(getJobRunningLockIdentifier(id), LOCK_OWNER_RUNNING_JOB, 15000L, LockingConstants.LOCK_REASON.MERGE_JOB));
            if (lock.notGranted ()) {
                throw new JobServiceException(Lang.get("services.job.cant.lock4", LockUtils.getBlockingActivity(lock, gr)));
            }

            return lock;
        } catch (Throwable t) {
            throw new JobServiceException (t);
        }
    }
}
