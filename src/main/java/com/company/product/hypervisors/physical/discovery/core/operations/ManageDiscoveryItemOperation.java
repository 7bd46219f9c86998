package com.company.product.hypervisors.physical.discovery.core.operations;

import com.company.product.hypervisors.physical.discovery.core.call.CreatePhysicalDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.call.UpdatePhysicalDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.StateInfo;
import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryServiceException;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.DatetimeUtils;

import java.util.Objects;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates, edits and rolls back physical discovery items.
 */
@Component("PhysicalManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractPhysicalDiscoveryOperation {

    /**
     * The item starts unconfirmed, with creation pending; its state info is saved through the
     * cascade. The added and updated times come from separate calls and may differ slightly.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public PhysicalDiscoveryItem create(CreatePhysicalDiscoveryItemRequest request) {
        PhysicalDiscoveryItem di = new PhysicalDiscoveryItem()
                .setType(request.getType())
                .setName(request.getName())
                .setHost(request.getHost())
                .setSshPort(request.getSshPort())
                .setUsername(request.getUsername())
                .setPassword(request.getPassword())
                .setCredentialVid(request.getCredentialVid())
                .setUseExistingAgent(Boolean.TRUE.equals(request.getUseExistingAgent()))
                .setStateInfo(StateInfo.createAfterInitialCreationState())
                .setAdded(DatetimeUtils.getCurrentDatetime())
                .setUpdated(DatetimeUtils.getCurrentDatetime())
                .setPreventModification(false)
                .setConfirmToProceed(false)
                .setConfirmed(false)
                .setProxyTransporterVid(request.getProxyTransporterVid());

        return gr.save(di);
    }

    /**
     * Applies the edit under an exclusive edit lock and clears the stored alert. A null password
     * keeps the stored one. On an item that exists already, a new host, port or login marks the
     * change pending, so that the next refresh checks the machine again before the item is OK. A
     * changed proxy transporter keeps the previous one until the change is settled.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public PhysicalDiscoveryItem update(UpdatePhysicalDiscoveryItemRequest request) throws LockServiceException {
        LockResult lock = null;
        try {
            PhysicalDiscoveryItem di = gr.reattach(request.getDiscoveryItem());
            lock = lockExclusively(
                    di,
                    LockOwner.create(Lang.get("physical.services.discovery.item.lock.edit")),
                    LockingConstants.LOCK_REASON.EDIT);

            boolean criticalChange = !Objects.equals(di.getHost(), request.getHost())
                    || !Objects.equals(di.getSshPort(), request.getSshPort())
                    || !Objects.equals(di.getUsername(), request.getUsername())
                    || !Objects.equals(di.getCredentialVid(), request.getCredentialVid())
                    || request.getPassword() != null;

            if (!Objects.equals(di.getProxyTransporterVid(), request.getProxyTransporterVid())) {
                di.setProxyTransporterVidPrevious(di.getProxyTransporterVid());
                di.setProxyTransporterVid(request.getProxyTransporterVid());
                criticalChange = true;
            }

            di.setName(request.getName())
                    .setHost(request.getHost())
                    .setSshPort(request.getSshPort())
                    .setUsername(request.getUsername())
                    .setCredentialVid(request.getCredentialVid())
                    .setUseExistingAgent(Boolean.TRUE.equals(request.getUseExistingAgent()))
                    .setUpdated(DatetimeUtils.getCurrentDatetime());
            if (request.getPassword() != null) {
                di.setPassword(request.getPassword());
            }
            if (request.getConfirmed() != null) {
                di.setConfirmed(request.getConfirmed());
            }
            di.getStateInfo().setAlert(null);

            if (!di.getStateInfo().getChangeStatus().createIsPending() && criticalChange) {
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
            }

            return gr.save(di);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Ends a pending change: a proxy transporter changed by the edit goes back to the previous
     * one, and the item is OK with no change pending. Returns early without locking when nothing
     * is pending.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void rollback(PhysicalDiscoveryItem di) throws PhysicalDiscoveryServiceException {
        LockResult lock = null;
        try {
            di = gr.reattach(di);
            if (!di.getStateInfo().getChangeStatus().hasChanges()) {
                return;
            }
            lock = lockExclusively(
                    di,
                    LockOwner.create(Lang.get("physical.services.discovery.item.lock.rollback")),
                    LockingConstants.LOCK_REASON.ROLLBACK);
            di = gr.reattach(di);

            if (di.getProxyTransporterVidPrevious() != null
                    && !di.getProxyTransporterVidPrevious().equals(di.getProxyTransporterVid())) {
                di.setProxyTransporterVid(di.getProxyTransporterVidPrevious());
            }
            di.getStateInfo().setState(Stateful.STATE.OK).setChangeStatus(StateInfo.CHANGE_STATUS.NONE);

            gr.saveAndFlush(di);
        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Open to the discovery service, which lets tenant items follow a rolled back master item.
     */
    @Override
    public void changeStateForDIsInTenant(DiscoveryItem di, boolean refresh, boolean inaccessibleStatus, Alert alert) {
        super.changeStateForDIsInTenant(di, refresh, inaccessibleStatus, alert);
    }
}
