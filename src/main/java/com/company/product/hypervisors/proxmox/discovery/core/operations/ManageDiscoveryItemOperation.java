/*
 * Creates, edits and rolls back Proxmox discovery items, each inside a transaction that rolls back
 * on any Throwable. create builds an item in the after-initial-creation state, saves it, then
 * saves its StateInfo. update and rollback lock the item exclusively and always call unlock in
 * finally, even when no lock was taken. update takes one of three paths by change status: while
 * creation is pending, or when the changes are not critical, applyEditChanges is called; critical
 * changes instead set CHANGE_PENDING. rollback returns early when there are no changes; otherwise
 * it calls rollbackEditChanges and sets the state to OK.
 */
package com.company.product.hypervisors.proxmox.discovery.core.operations;

import com.company.product.hypervisors.proxmox.discovery.core.call.CreateProxmoxDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.UpdateProxmoxDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.StateInfo;
import com.company.product.hypervisors.proxmox.discovery.core.services.ProxmoxDiscoveryItemService;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostService;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The type Manage discovery item operation.
 */
@Component("ProxmoxManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractProxmoxDiscoveryOperation {

    /**
     * Used only by update, to rename the item's first host.
     */
    @Autowired
    protected HostService hostService;

    /**
     * Used only by rollback, to set the item's state after undoing edits.
     */
    @Autowired
    protected ProxmoxDiscoveryItemService proxmoxDiscoveryItemService;

    /**
     * Create discovery item.
     *
     * @param request the request
     * @return the Proxmox discovery item
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public ProxmoxDiscoveryItem create(final CreateProxmoxDiscoveryItemRequest request) {
        // The added and updated times come from two separate getCurrentDatetime calls. Credential
        // vids and the API token pass through emptyToNull, but the password is stored exactly as
        // sent.
        ProxmoxDiscoveryItem di = new ProxmoxDiscoveryItem()//
                .setName(request.getName())//
                .setType(request.getType())//
                .setHost(request.getHost())//
                .setUsername(request.getUsername())//
                .setPassword(request.getPassword())//
                .setPort(request.getPort())//
                .setSshPort(request.getSshPort())//
                .setTemporaryFileLocation(request.getTemporaryFileLocation())//
                .setStateInfo(StateInfo.createAfterInitialCreationState())//
                .setAdded(DatetimeUtils.getCurrentDatetime())//
                .setPreventModification(false)//
                .setConfirmToProceed(false)//
                .setConfirmed(false)//
                .setUpdated(DatetimeUtils.getCurrentDatetime())//
                .setHostBelongsToClusterAlarmShowed(false)//
                .setProxyTransporterVid(request.getProxyTransporterVid())//
                .setCredentialVid(emptyToNull(request.getCredentialVid()))//
                .setLoginCredentialVid(emptyToNull(request.getLoginCredentialVid()))//
                .setApiToken(emptyToNull(request.getApiToken()));//
        di.applyEditChanges();
        // The returned instance replaces di, so the StateInfo saved next is the one attached to
        // the saved item.
        di = gr.save(di);
        //save state immediately for consistency
        gr.save(di.getStateInfo());
        return di;
    }

    /**
     * Update discovery item.
     *
     * @param request the request
     * @return the Proxmox discovery item
     * @throws LockServiceException the LockServiceException
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public ProxmoxDiscoveryItem update(final UpdateProxmoxDiscoveryItemRequest request) throws LockServiceException {
        // Stays null if reattach or lockExclusively throws, and the finally block still passes it
        // to unlock.
        LockResult lock = null;
        try {
            ProxmoxDiscoveryItem di = gr.reattach(request.getDiscoveryItem());
            // The lock is taken after the reattach but before any field is changed.
            lock = super.lockExclusively(di, LockOwner.create(Lang.get("proxmox.services.discovery.item.lock.update")), LockingConstants.LOCK_REASON.EDIT);
            // These fields are always overwritten, with null if the request has null. The state's
            // alert is also cleared.
            di.setName(request.getName())//
                    .setHost(request.getHost())//
                    .setUsername(request.getUsername())//
                    .setPort(request.getPort())//
                    .setSshPort(request.getSshPort())//
                    .setTemporaryFileLocation(request.getTemporaryFileLocation())//
                    .setUpdated(DatetimeUtils.getCurrentDatetime())//
                    .getStateInfo().setAlert(null);//resets alert
            // An empty password is stored as empty; unlike the vids and token, it does not go
            // through emptyToNull.
            if (request.getPassword() != null) {//client didn't send info about password so don't remove it
                di.setPassword(request.getPassword());
            }
            // Null leaves the stored vid unchanged, while "" clears it: "" becomes null, and "abc"
            // is stored as "abc".
            if (request.getCredentialVid() != null) {
                di.setCredentialVid(emptyToNull(request.getCredentialVid()));
            }
            if (request.getLoginCredentialVid() != null) {
                di.setLoginCredentialVid(emptyToNull(request.getLoginCredentialVid()));
            }
            // Always overwritten, so a null in the request clears the stored value.
            di.setProxyTransporterVid(request.getProxyTransporterVid());
            if (request.getApiToken() != null) {//client didn't send info about token so don't remove it
                di.setApiToken(emptyToNull(request.getApiToken()));
            }
            // The capability flags are read from the request's own item, not from the reattached
            // di.
            di.setConfirmed(request.getConfirmed()).setAllowRepositoryManagementCapability(request.getDiscoveryItem().getAllowRepositoryManagementCapability())
                    .setAllowVmwarevsphereCapability(request.getDiscoveryItem().getAllowVmwarevsphereCapability());
            // The type can change only on this path, while the initial creation is not yet
            // confirmed.
            if (di.getStateInfo().getChangeStatus().createIsPending()) {//did not confirmed the initial creation so properties are allowed to update
                di.setType(request.getType());
                di.applyEditChanges();
            } else if (di.areCriticalChanges()) {//Critical properties are about to change so rollback MUST become available from now on
                // applyEditChanges is not called on this path; the state is set to CHANGE_PENDING
                // instead.
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
            } else {//no changes on critical properties so there is no need to prompt for rollback
                di.applyEditChanges();

                // The host rename is best-effort: failures are only reported, and the item is
                // saved anyway.
                try {
                    final List<ProxmoxHost> hosts = this.hostService.getByDiscoveryItemDirectly(di);
                    if (!hosts.isEmpty()) {//update name of host as well
                        // Only the first host returned is renamed.
                        hosts.get(0).setName(di.getName());
                    }
                } catch (final Throwable t) {
                    this.alerter.error(t);
                }
            }
            di = gr.save(di);
            //save state immediately for consistency
            gr.save(di.getStateInfo());
            return di;
        } finally {
            // Runs on every exit, including the exceptional ones.
            super.lockService.unlock(lock);
        }
    }

    /**
     * Rollback.
     *
     * @param di the discovery item
     * @throws ProxmoxDiscoveryServiceException the ProxmoxDiscoveryServiceException
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void rollback(final ProxmoxDiscoveryItem di) throws ProxmoxDiscoveryServiceException {
        LockResult lock = null;
        try {
            final ProxmoxDiscoveryItem discoveryItem = gr.reattach(di);
            // The check runs before any lock is taken, and the early return still reaches the
            // finally block with a null lock.
            if (!discoveryItem.getStateInfo().getChangeStatus().hasChanges()) {
                return;//nothing to do, return early
            }
            lock = super.lockExclusively(discoveryItem, LockOwner.create(Lang.get("proxmox.services.discovery.item.lock.rollback")), LockingConstants.LOCK_REASON.ROLLBACK);
            // The item is reattached again once the lock is held, and that instance is the one
            // rolled back.
            final ProxmoxDiscoveryItem reattachedDi = gr.reattach(discoveryItem);
            reattachedDi.rollbackEditChanges();
            // Flushed before setState, so the rolled-back values are written before the state
            // changes.
            gr.saveAndFlush(reattachedDi);
            this.proxmoxDiscoveryItemService.setState(reattachedDi, Stateful.STATE.OK, true);
        } catch (Throwable t) {
            // Lock failures and any other error reach the caller wrapped in this exception.
            throw new ProxmoxDiscoveryServiceException(t);
        } finally {
            super.lockService.unlock(lock);
        }
    }

    /**
     * Maps both null and "" to null; whitespace such as " " is kept as is.
     */
    private static String emptyToNull(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        } else {
            return value;
        }
    }
}
