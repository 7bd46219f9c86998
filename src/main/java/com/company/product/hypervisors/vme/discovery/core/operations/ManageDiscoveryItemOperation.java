/*
 * Creates, edits and reverts stored discovery entries of manager type, each in a transaction that
 * rolls back on any Throwable. create builds a new entry from the request with all flags cleared
 * and an initial state record, applies its edits, then saves the entry and the state record
 * separately. update and rollback both reattach the entry, lock it exclusively with an edit or
 * rollback reason, change it and release the lock in a finally block. The state record's change
 * status links them: update can leave it at CHANGE_PENDING, and rollback acts only when it reports
 * changes.
 */
package com.company.product.hypervisors.vme.discovery.core.operations;

import com.company.product.hypervisors.vme.discovery.core.call.CreateVmeDiscoveryItemRequest;
import com.company.product.hypervisors.vme.discovery.core.call.UpdateVmeDiscoveryItemRequest;
import com.company.product.hypervisors.vme.discovery.core.exception.VmeDiscoveryServiceException;
import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;
import com.company.product.hypervisors.vme.discovery.core.model.VmeStateInfo;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.DatetimeUtils;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("VmeManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractVmeDiscoveryOperation {

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public VmeDiscoveryItem create(CreateVmeDiscoveryItemRequest request) {
        VmeDiscoveryItem di = new VmeDiscoveryItem()
                .setName(request.getName())
                .setType(VmeDiscoveryItem.TYPE.MANAGER)
                .setHost(request.getHost())
                .setUsername(request.getUsername())
                .setPassword(request.getPassword())
                .setPort(request.getPort())
                .setStateInfo(VmeStateInfo.createAfterInitialCreationState())
                .setAdded(DatetimeUtils.getCurrentDatetime())
                .setUpdated(DatetimeUtils.getCurrentDatetime())
                .setPreventModification(false)
                .setConfirmToProceed(false)
                .setConfirmed(false)
                .setProxyTransporterVid(request.getProxyTransporterVid());
        // Edits are applied at once because a new entry has no earlier values to keep.
        di.applyEditChanges();

        di = gr.save(di);
        // The state record is saved after the entry, using the entry returned by the first save.
        gr.save(di.getStateInfo());

        return di;
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public VmeDiscoveryItem update(UpdateVmeDiscoveryItemRequest request) throws LockServiceException {
        LockResult lock = null;
        try {
            VmeDiscoveryItem di = gr.reattach(request.getDiscoveryItem());
            lock = lockExclusively(
                    di,
                    LockOwner.create("VME discovery item update"),
                    LockingConstants.LOCK_REASON.EDIT);

            di.setName(request.getName())
                    .setHost(request.getHost())
                    .setUsername(request.getUsername())
                    .setPort(request.getPort())
                    .setUpdated(DatetimeUtils.getCurrentDatetime())
                    .getStateInfo().setAlert(null);
            // A null password keeps the stored one, so other fields can be edited without
            // resending it.
            if (request.getPassword() != null) {
                di.setPassword(request.getPassword());
            }
            di.setConfirmed(request.getConfirmed());

            // While creation is pending, edits are applied directly. Otherwise critical changes
            // wait as CHANGE_PENDING and other changes are applied. For example, a critical edit
            // to an already created entry leaves it pending and unapplied.
            if (di.getStateInfo().getChangeStatus().createIsPending()) {
                di.applyEditChanges();
            } else if (di.areCriticalChanges()) {
                di.getStateInfo().setChangeStatus(VmeStateInfo.CHANGE_STATUS.CHANGE_PENDING);
            } else {
                di.applyEditChanges();
            }
            // This is set after the change handling, so it plays no part in the critical-change
            // check.
            di.setProxyTransporterVid(request.getProxyTransporterVid());

            di = gr.save(di);
            gr.save(di.getStateInfo());

            return di;
        } finally {
            lockService.unlock(lock);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void rollback(VmeDiscoveryItem di) throws VmeDiscoveryServiceException {
        LockResult lock = null;
        try {
            di = gr.reattach(di);

            // This check runs before locking, so an entry with nothing to undo returns without
            // taking a lock.
            if (!di.getStateInfo().getChangeStatus().hasChanges()) {
                // no changes to undo
                return;
            }

            lock = lockExclusively(
                    di,
                    LockOwner.create("VME discovery item rollback"),
                    LockingConstants.LOCK_REASON.ROLLBACK);
            // The entry is reattached again under the lock, so the revert works on the entry as
            // read while locked.
            di = gr.reattach(di);
            di.rollbackEditChanges();
            // Resetting to OK with no change status makes a repeated rollback return at the check
            // above.
            di.getStateInfo().setState(Stateful.STATE.OK).setChangeStatus(VmeStateInfo.CHANGE_STATUS.NONE);

            gr.saveAndFlush(di);
        } catch (Throwable t) {
            // Lock failures and any other errors reach callers wrapped in
            // VmeDiscoveryServiceException.
            throw new VmeDiscoveryServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }
}
