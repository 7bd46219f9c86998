/*
 * Locks the backup data that a recovery job will read before the restore starts. It works only for
 * VM recovery and tape-recovery jobs, and only on backup-object sources. It takes the savepoint
 * named by the source object or, if there is none, the backup's last savepoint read through gr. It
 * locks that savepoint only when the backup object has a repository, using retryLockWithStopCheck,
 * and keeps granted locks in the inherited locks field. A denied lock goes to hasFailed. An
 * exception releases what was taken and returns a failure that may be retried.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/*
 * Strategy:
 * - in case we are recovering backup from storage - lock savepoint for restore if recovering from storage
 * - in case we are recovering backup from tape - no need to lock backup
 */
@Component(RecoveryBackupLockResources.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class RecoveryBackupLockResources extends AbstractLockResources {

    public static final String BEAN_NAME = "RecoveryBackupLockResources";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.RECOVERY_VMS, Job.TYPE.RECOVERY_VMS_FROM_TAPE, Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE);

    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(
            ResourceConstants.TYPE.BACKUP_OBJECT);

    @Override
    public RunJobObjectActionResponse run(final RunJobObjectActionRequest request) {

        LockContainer sourceLocks = null;
        LockContainer targetLocks = null;

        try {
            final JobObjectRunContext jobObjectRunContext = request.getContext();
            final Job job = jobObjectRunContext.getJob();

            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            final SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            assertSupportedSourceType(sourceObject, SUPPORTED_JO_TYPE);

            // The lock owner is derived from the job, so all locks this run takes share one owner.
            final LockOwner lockOwner = LockOwner.create(job);

            final BackupObject sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

            Savepoint savepoint = InventoryUtils.get(gr, sourceObject.getSavepointVid()); //null - fall back to the last savepoint of the backup

            if (savepoint == null) {
                // Reads the last savepoint through gr.readAndReturn on a reattached copy of the
                // backup object; the unchecked cast relies on getLastSavepoint returning a
                // Savepoint.
                savepoint = (Savepoint) gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        final BackupObject bo = gr.reattach(sourceItem);
                        return (T) bo.getLastSavepoint();
                    }
                });
            }

            if (sourceItem.getRepository() != null) { //that means that backup is located on storage, so we can lock it for restore
                // Copied into an effectively final local because savepoint may be reassigned above
                // and the lambda can only capture final values.
                Savepoint finalSp = savepoint;
                sourceLocks = retryLockWithStopCheck(() -> {
                    try {
                        return backupService.lockSavepointForProcessing(finalSp, sourceItem, lockOwner, false,
                                true, LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN);
                    } catch (BackupServiceException e) {
                        // The lock supplier cannot throw a checked exception, so the service error
                        // is wrapped and reaches the outer catch as a retryable failure.
                        throw new RuntimeException(e);
                    }
                }, request);
                // A partial grant counts as failure; hasFailed builds the response from the
                // blocking lock information.
                if (!sourceLocks.areAllGranted()) {
                    return hasFailed(sourceLocks, true, job, sourceItem, sourceItem);
                }
                // The inherited locks field is set only after every lock is granted.
                locks = sourceLocks;
            }

            // A backup with no repository has nothing locked here and succeeds directly.
            return RunJobObjectActionResponse.succeeded();
        } catch (final Throwable t) {
            alerter.error(t);
            // Releases whatever source locks were taken before the failure; null entries are
            // skipped.
            cleanupLocks(sourceLocks, targetLocks);

            return RunJobObjectActionResponse.failed().setCanRetry(true).setReason(t);
        }
    }
}
