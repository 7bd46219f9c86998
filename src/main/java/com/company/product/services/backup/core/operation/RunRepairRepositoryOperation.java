package com.company.product.services.backup.core.operation;

import com.company.product.services.backup.core.call.RepairBackupRepositoryRequest;
import com.company.product.services.backup.core.event.BackupRepositoryRepairStartedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryRepairSuccessEvent;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.operations.RepairOperation;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.repository.call.UpdateRepositoryStateRequest;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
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
 * Repairs a backup repository: the repository is detached, repaired by its transporter and
 * attached again. A repository found corrupted is left for the user with an alarm.
 */
@Component("RunRepairRepositoryOperation")
public class RunRepairRepositoryOperation extends AbstractRepositoryOperation {

    public void run(RepairBackupRepositoryRequest request) throws BackupServiceException {
        LockContainer lock = null;
        boolean locked = false;
        Operation operation = null;
        BackupRepository br = request.getBr();
        boolean silent = request.isSilent();
        try {
            lock = lockRepositoryForByReason(br, LockingConstants.LOCK_REASON.REPAIR, false);
            LockUtils.assertLocked(lock);
            locked = true;
            br = gr.reattach(br);
            alerter.l7info(Options.prefixedBy(br), "services.backup.repo.repair.start", request.getInitiator(),
                    request.isOverwriteRepositoryMetadata(), request.isOverwriteRecoveredBackupObject(), request.isDeleteNonRecoverableObjects());

            ProgressListener pl = getProgressListener(silent ? null : new BackupRepositoryRepairStartedEvent(br), br,
                    PlatformEventConstants.TYPE.EVENT, null);
            operation = new RepairOperation(Lang.get("services.backup.operation.br.repair", br.getName()), pl);
            operationService.registerUnique(InventoryTypeService.toVid(br), operation);
            repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br, StateInfo.STATUS.REPAIRING));
            pl.report(10);

            RepositoryCallResponse response = backupDiscoveryService.detach(br);
            if (response.getResult() != REPOSITORY_RESULT.OK) {
                throw new BackupServiceException(getRepositoryResponseAlertText(br, response));
            }
            repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br, false, StateInfo.DETACH_REASON.AUTO));

            response = backupDiscoveryService.repairRepository(br, request.isOverwriteRepositoryMetadata(),
                    request.isOverwriteRecoveredBackupObject(), request.isDeleteNonRecoverableObjects(), pl.withSpan(20, 80));
            if (response.isCorrupted()) {
                backupService.handleCorruptedRepairRepositoryAction(br);
                throw new BackupServiceException(getRepositoryResponseAlertText(br, response)).setSilent(true);
            }
            if (response.getResult() != REPOSITORY_RESULT.OK) {
                throw new BackupServiceException(getRepositoryResponseAlertText(br, response));
            }

            response = backupDiscoveryService.attach(br, pl.withSpan(80, 100), true);
            if (response.getResult() != REPOSITORY_RESULT.OK) {
                throw new BackupServiceException(getRepositoryResponseAlertText(br, response));
            }
            repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br)
                    .setAttached(true).setDetachReason(StateInfo.DETACH_REASON.AUTO).setState(Stateful.STATE.OK)
                    .setStatus(StateInfo.STATUS.NONE));
            pl.report(100);
            alerter.eventInfo(EventConstants.SOURCE.BACKUP,
                    new BackupRepositoryRepairSuccessEvent(br, operation.getDurationSeconds()).setTransient(silent));
        } catch (Throwable t) {
            alerter.error(t);
            if (locked) {
                resetRepairStatus(br);
            }
            throw new BackupServiceException(t);
        } finally {
            operationService.unregister(operation);
            lockService.unlock(lock);
        }
    }

    private void resetRepairStatus(BackupRepository br) {
        try {
            BackupRepository current = gr.reattach(br);
            if (current != null && current.getStateInfo().getStatus() == StateInfo.STATUS.REPAIRING) {
                repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(current, StateInfo.STATUS.NONE));
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
