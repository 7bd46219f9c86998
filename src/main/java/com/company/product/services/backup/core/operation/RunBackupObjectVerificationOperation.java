package com.company.product.services.backup.core.operation;

import com.company.product.services.backup.core.call.ResumeBackupObjectVerificationRequest;
import com.company.product.services.backup.core.call.StartBackupObjectVerificationRequest;
import com.company.product.services.backup.core.call.StopBackupObjectVerificationRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.operations.MaintenanceOperation;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObjectStateInfo;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.model.Operation;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Verifies the savepoints of one backup in its repository, and stops a running verification.
 */
@Component("RunBackupObjectVerificationOperation")
public class RunBackupObjectVerificationOperation extends AbstractRepositoryOperation {

    /**
     * A verification may start while no job that uses the backup is running.
     */
    public OperationCheckResponse canStartBackupObjectVerification(BackupObject bo) throws BackupServiceException {
        try {
            GetDependentJobsResponse response = jobService.getDependentJobs(
                    GetDependentJobsRequest.create(InventoryTypeService.toVid(bo), Job.FILTER_TYPE.ALL));
            List<Job> blockingJobs = response.getBlockingJobs();
            blockingJobs.removeIf(job -> !Job.STATUS.RUNNING.equals(job.getStatus()));
            return new OperationCheckResponse(blockingJobs, null, blockingJobs.isEmpty());
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Verifies the backup; a resume request continues a verification that a restart interrupted.
     */
    public void run(StartBackupObjectVerificationRequest request) throws BackupServiceException {
        LockContainer lock = null;
        Operation operation = null;
        boolean registered = false;
        BackupObject bo = request.getBo();
        boolean resume = request instanceof ResumeBackupObjectVerificationRequest;
        try {
            lock = lockShared(bo, toLockOwner(Lang.get("services.backup.repo.lock.bo.verify")),
                    LockingConstants.LOCK_REASON.BACKUP_OBJECT_VERIFICATION);
            LockUtils.assertLocked(lock);
            bo = gr.reattach(bo);
            BackupRepository br = gr.reattach(bo.getRepository());
            alerter.l7info(Options.prefixedBy(bo), "services.backup.bo.verification.start", bo.getUuid(), resume, br.getName());

            ProgressListener pl = getProgressListener(null, br, PlatformEventConstants.TYPE.EVENT, null);
            operation = new MaintenanceOperation(Lang.get("services.backup.operation.bo.verification", bo.getName()), pl);
            operationService.registerUnique(InventoryTypeService.toVid(bo), operation);
            registered = true;
            backupObjectService.updateBackupObjectVerificationStatus(bo, BackupObjectStateInfo.STATUS.VERIFY_BACKUP);

            RepositoryCallResponse response = backupDiscoveryService.startBackupObjectVerification(bo, resume, pl);
            if (!response.isOneOf(REPOSITORY_RESULT.OK, REPOSITORY_RESULT.CALL_STOPPED)) {
                throw new BackupServiceException(getRepositoryResponseAlertText(br, response));
            }
            alerter.l7info(Options.prefixedBy(bo), "services.backup.bo.verification.finished", String.valueOf(response.getResult()),
                    operation.getDurationSeconds());
        } catch (Throwable t) {
            alerter.error(t);
            throw new BackupServiceException(t);
        } finally {
            // NONE also recounts the corrupted and missing savepoints the verification found.
            try {
                if (registered) {
                    backupObjectService.updateBackupObjectVerificationStatus(bo, BackupObjectStateInfo.STATUS.NONE);
                }
            } catch (Throwable t) {
                alerter.error(t);
            }
            operationService.unregister(operation);
            lockService.unlock(lock);
        }
    }

    /**
     * Asks the running verification of the backup to stop; nothing happens when none runs.
     */
    public void stop(StopBackupObjectVerificationRequest request) throws BackupServiceException {
        try {
            BackupObject bo = request.getBo();
            Operation operation = operationService.getUnique(InventoryTypeService.toVid(bo));
            if (!(operation instanceof MaintenanceOperation)) {
                alerter.l7info(Options.prefixedBy(bo), "services.backup.bo.verification.not.running");
                return;
            }
            backupObjectService.updateBackupObjectStatus(bo, BackupObjectStateInfo.STATUS.STOPPING_VERIFY_BACKUP);
            operation.stop(Lang.get("services.backup.bo.verification.stopped.by.user"));
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }
}
