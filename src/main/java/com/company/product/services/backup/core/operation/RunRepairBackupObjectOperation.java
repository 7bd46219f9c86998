package com.company.product.services.backup.core.operation;

import com.company.product.services.backup.core.call.RepairBackupObjectRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.operations.RepairOperation;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObjectStateInfo;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.model.Operation;

import org.springframework.stereotype.Component;

/**
 * Repairs one backup of a repository and reads it back from the repository afterwards. A backup
 * found corrupted is left for the user with an alarm.
 */
@Component("RunRepairBackupObjectOperation")
public class RunRepairBackupObjectOperation extends AbstractRepositoryOperation {

    public void run(RepairBackupObjectRequest request) throws BackupServiceException {
        LockContainer lock = null;
        Operation operation = null;
        BackupObject bo = request.getBo();
        try {
            lock = lockExclusively(bo, toLockOwner(Lang.get("services.backup.repo.lock.bo.repair")),
                    LockingConstants.LOCK_REASON.REPAIR_BACKUP_OBJECT);
            LockUtils.assertLocked(lock);
            bo = gr.reattach(bo);
            BackupRepository br = gr.reattach(request.getBr() != null ? request.getBr() : bo.getRepository());
            alerter.l7info(Options.prefixedBy(bo), "services.backup.bo.repair.start", request.getInitiator(),
                    request.isDeleteNonRecoverableObjects());

            ProgressListener pl = getProgressListener(null, br, PlatformEventConstants.TYPE.EVENT, null);
            operation = new RepairOperation(Lang.get("services.backup.operation.bo.repair", bo.getName()), pl);
            operationService.registerUnique(InventoryTypeService.toVid(bo), operation);
            backupObjectService.updateBackupObjectStatus(bo, BackupObjectStateInfo.STATUS.REPAIRING);

            RepositoryCallResponse response = backupDiscoveryService.repairBackupObject(br, bo,
                    request.isDeleteNonRecoverableObjects(), pl.withSpan(0, 80));
            if (response.isCorrupted()) {
                backupService.handleCorruptedRepairBackupObjectAction(bo);
                throw new BackupServiceException(getRepositoryResponseAlertText(br, response)).setSilent(true);
            }
            if (response.getResult() != REPOSITORY_RESULT.OK) {
                throw new BackupServiceException(getRepositoryResponseAlertText(br, response));
            }
            // The repair may have recovered or dropped savepoints, so the backup is read again.
            backupService.refreshBackupObject(br, bo);
            pl.report(100);
            alerter.l7info(Options.prefixedBy(bo), "services.backup.bo.repair.finished", operation.getDurationSeconds());
        } catch (Throwable t) {
            alerter.error(t);
            throw new BackupServiceException(t);
        } finally {
            if (operation != null) {
                resetStatus(bo);
            }
            operationService.unregister(operation);
            lockService.unlock(lock);
        }
    }

    private void resetStatus(BackupObject bo) {
        try {
            BackupObject current = gr.reattach(bo);
            if (current != null && current.getStateInfo() != null
                    && current.getStateInfo().getStatus() == BackupObjectStateInfo.STATUS.REPAIRING) {
                backupObjectService.updateBackupObjectStatus(current, BackupObjectStateInfo.STATUS.NONE);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
