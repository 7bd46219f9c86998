/*
 * Locks the source backup object and then the target backup object for a backup-copy job object.
 * On success it keeps both lock sets in the inherited locks field. Each lock attempt goes through
 * retryLockWithStopCheck, and the checked BackupServiceException is wrapped in RuntimeException
 * because the lambda cannot throw it. Source locks that are not all granted end the run through
 * hasFailed. Target locks that are not all granted first release the source locks. On an
 * exception, cleanupLocks is given whichever containers were already obtained.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(BackupCopyLockResources.BEAN_NAME)
@Scope("prototype")
public class BackupCopyLockResources extends AbstractLockResources {

    public static final String BEAN_NAME = "BackupCopyLockResources";

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        // Declared outside the try so the catch block can hand them to cleanupLocks; null means
        // not acquired yet.
        LockContainer sourceLocks = null;
        LockContainer targetLocks = null;
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            LockOwner lockOwner = LockOwner.create(job);

            // if one of the source BackupObject can't be locked, stop
            BackupObject sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

            sourceLocks = retryLockWithStopCheck(() -> {
                try {
                    // lock source VM
                    return backupService.lockBackupObjectWithoutMembersForProcessing(sourceItem, lockOwner, true, LockingConstants.LOCK_REASON.BACKUP_COPY_JOB_RUN);
                } catch (BackupServiceException e) {
                    throw new RuntimeException(e);
                }
            }, request);

            if (!sourceLocks.areAllGranted()) {
                // sourceItem is passed twice: as the source object and as the item whose lock
                // failed.
                return hasFailed(sourceLocks, true, job, sourceItem, sourceItem);
            }
            // Until the target is locked, the inherited field holds only the source locks.
            locks = sourceLocks;

            // lock target VM
            String targetStorageVid = getTargetStorageVid(jobObjectRunContext);

            // A one-element array lets the lambda pass the Identifiable back out, since captured
            // locals must be effectively final.
            Pair<LockContainer, Identifiable>[] result = new ImmutablePair[1];

              targetLocks = retryLockWithStopCheck(() -> {
                try {
                    Pair<LockContainer, Identifiable> lockResult = lockTargetBo(sourceObject, targetStorageVid, lockOwner, LockingConstants.LOCK_REASON.BACKUP_COPY_JOB_RUN);
                    result[0] = lockResult;
                    return lockResult.getOne();
                } catch (BackupServiceException e) {
                    throw new RuntimeException(e);
                }
            }, request);

            // Any failure is a failure, so clean up
            if (!targetLocks.areAllGranted()) {
                lockService.unlock(sourceLocks);
                // result[0] holds the pair from the last attempt, and its Identifiable is reported
                // as the item whose lock failed.
                return hasFailed(targetLocks, false, job, sourceItem, result[0].getTwo());
            }

            // Only after both sides are fully granted does the field hold the merged set.
            locks = LockContainer.mergeSuccessfulLocks(sourceLocks, targetLocks);

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Either argument may be null here, depending on how far locking got before the
            // exception.
            cleanupLocks(sourceLocks, targetLocks);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // Same weight for the main run as for cleanup.
        return 1;
    }

    @Override
    public int getCleanupRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 1;
    }

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP_COPY, Job.TYPE.RECOVERY_VMS_FROM_TAPE, Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE);
}
