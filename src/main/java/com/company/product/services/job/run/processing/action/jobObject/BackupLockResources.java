package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.dto.Pair;
import com.company.product.services.backup.core.exception.BackupServiceException;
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

/**
 * Locks the source item of a backup (or file-level backup) job object, then its target repository and target backup
 * object, for the backup run. The locks it gets are kept in locks and released by the cleanup.
 */
@Component(BackupLockResources.BEAN_NAME)
@Scope("prototype")
public class BackupLockResources extends AbstractLockResources {

    public static final String BEAN_NAME = "BackupLockResources";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.FILE_LEVEL);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        LockContainer sourceLocks = null;
        LockContainer targetLocks = null;
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            LockOwner lockOwner = LockOwner.create(job);
            Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

            sourceLocks = lockSourceItem(job, lockOwner, sourceItem, jobObjectRunContext.isLockSourceExclusively(),
                    LockingConstants.LOCK_REASON.BACKUP_JOB_RUN);
            if (!sourceLocks.areAllGranted()) {
                return hasFailed(sourceLocks, true, job, sourceItem, sourceItem);
            }
            locks = sourceLocks;

            String targetStorageVid = getTargetStorageVid(jobObjectRunContext);
            // One element, so that the lambda hands back the item of the last attempt.
            Identifiable[] targetItem = new Identifiable[1];
            targetLocks = retryLockWithStopCheck(() -> {
                try {
                    Pair<LockContainer, Identifiable> lockResult = lockTargetBo(sourceObject, targetStorageVid, lockOwner,
                            LockingConstants.LOCK_REASON.BACKUP_JOB_RUN);
                    targetItem[0] = lockResult.getTwo();
                    return lockResult.getOne();
                } catch (BackupServiceException e) {
                    throw new RuntimeException(e);
                }
            }, request);

            if (!targetLocks.areAllGranted()) {
                lockService.unlock(sourceLocks);
                locks = null;
                return hasFailed(targetLocks, false, job, sourceItem, targetItem[0]);
            }

            locks = LockContainer.mergeSuccessfulLocks(sourceLocks, targetLocks);
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            cleanupLocks(sourceLocks, targetLocks);
            locks = null;
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
