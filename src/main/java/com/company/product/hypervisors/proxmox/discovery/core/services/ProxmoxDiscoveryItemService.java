/*
 * Reads and updates Proxmox discovery items through a shared GenericResolver, resolving the
 * credentials used to reach a discovered host and moving items through state and status changes.
 * Most write methods first reattach the passed item so that changes land on the persisted copy,
 * then mutate and save it. Failures are wrapped in ProxmoxDiscoveryServiceException. Credential
 * lookup prefers the item's credential vid, then its login credential vid, and otherwise builds a
 * password credential from the item's own username and password. State and status changes log an
 * info event through the discovery alerter, and OK states can also clear the item's alarms.
 */
package com.company.product.hypervisors.proxmox.discovery.core.services;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.StateInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.ItemNoLongerExistsException;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProxmoxDiscoveryItemService {

    /**
     * Discovery-specific alerter, used both to clear an item's alarms and to log its state and
     * status changes.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
    @Autowired
    private GenericResolver gr;

    @Transactional(readOnly = true)
    public Collection<ProxmoxDiscoveryItem> getInIntermediateStatuses() throws ProxmoxDiscoveryServiceException {
        try {
            // The alias restriction on stateInfo lets the dotted path stateInfo.status be queried.
            // It matches items whose status is in the intermediate set, and any Throwable is
            // rethrown wrapped.
            return gr.getMultipleByAttribute(
                ProxmoxDiscoveryItem.class,
                Restriction.withAlias("stateInfo"),
                "stateInfo.status", StateInfo.STATUS.getIntermediateStates());
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    public Credential getCredentials(ProxmoxDiscoveryItem di) {
        // The credential vid takes priority, and only a null vid falls through to the login chain,
        // which itself ends in an inline credential.
        return di.getCredentialVid() != null
            ? loadCredential(gr, di, di.getCredentialVid())
            : getLogin(gr, di);
    }

    public static Credential getLogin(GenericResolver gr, ProxmoxDiscoveryItem di) {
        if (di.getLoginCredentialVid() != null) {
            return loadCredential(gr, di, di.getLoginCredentialVid());
        } else {
            // The credential built here is not saved. It is PASSWORD-typed and carries whatever
            // username and password the item holds, nulls included.
            return new Credential().setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                .setUsername(di.getUsername())
                .setPassword(di.getPassword());
        }
    }

    private static Credential loadCredential(GenericResolver gr, ProxmoxDiscoveryItem di,
                                             final String credentialVid) {
        // For items that are not assigned, the lookup runs in the current context, and exceptions
        // from getExisting propagate unchanged.
        if (!MultiTenantUtils.isAssignedDiscoveryItem(di)) {
            return InventoryUtils.getExisting(gr, credentialVid);
        }
        // For assigned items, the lookup runs through runAsMasterSystem. Any Exception is turned
        // into ItemNoLongerExistsException with a localized message naming the vid.
        try {
            return new RunAsClosure() {
                @Override
                public <T> T execute() {
                    return InventoryUtils.getExisting(gr, credentialVid);
                }
            }.runAsMasterSystem();
        } catch (Exception t) {
            throw new ItemNoLongerExistsException(Lang.get("services.inventory.cannot.find",
                credentialVid), t);
        }
    }

    public static String getKeyPassphrase(Credential cred) {
        // Falls back to the plain password when no key password is set.
        return cred.getKeyPassword() != null ? cred.getKeyPassword() : cred.getPassword();
    }

    public EntranceCredentials getEntranceCredentials(ProxmoxDiscoveryItem di) {
        // Uses the same precedence as getCredentials: credential vid, then login vid, then the
        // inline username and password.
        return CommonUtils.getEntranceCredentials(getCredentials(di));
    }

    public List<ProxmoxDiscoveryItem> getByCredentialVid(String oldCredentialVid) {
        // The disjunction matches an item if any of the four fields, current or previous, equals
        // the vid. Items that still reference a replaced credential are therefore found too.
        return gr.getMultipleByAttribute(ProxmoxDiscoveryItem.class, Restriction.useDisjunction(),
            "credentialVid", oldCredentialVid,
            "credentialVidPrevious", oldCredentialVid,
            "loginCredentialVid", oldCredentialVid,
            "loginCredentialVidPrevious", oldCredentialVid);
    }


    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public ProxmoxDiscoveryItem setState(ProxmoxDiscoveryItem di, Stateful.STATE state, boolean isPreserveAlarm, Class... preserveAlarms) throws ProxmoxDiscoveryServiceException {
        try {
            // A null from reattach means the item no longer exists, and the caller gets null
            // instead of an exception.
            di = gr.reattach(di);
            if (di == null) {
                return null;
            }
            // Every state change resets the status to NONE and the progress to 0, whether the new
            // state is OK or not.
            di.getStateInfo().setState(state).setStatus(StateInfo.STATUS.NONE).setProgress(0);

            // Only OK states clear the alert, apply pending edit changes and reset the change
            // status.
            if (state.isOk()) {
                di.getStateInfo().setAlert(null);
                di.applyEditChanges();
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);

                // When isPreserveAlarm is true, no alarms are cleared. Otherwise, a non-empty
                // preserveAlarms array goes to the alerter's preserving variant, and an empty or
                // null array clears all of the item's alarms.
                if (!isPreserveAlarm) {
                    if (preserveAlarms != null && preserveAlarms.length > 0) {
                        alerter.clearAlarmsWithPreservedEventsForItem(di, preserveAlarms);
                    } else {
                        alerter.clearAlarmsForItem(di);
                    }
                }
            }

            // The item is flushed before the info log. The message key depends on whether the
            // state is OK.
            gr.saveAndFlush(di);
            alerter.l7info(
                Options.prefixedBy(di),
                state.isOk() ? "proxmox.services.discovery.item.state.change1" : "proxmox.services.discovery.item.state.change2",
                state);
            return di;
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setStatus(ProxmoxDiscoveryItem di, StateInfo.STATUS status) throws ProxmoxDiscoveryServiceException {
        try {
            di = gr.reattach(di);
            // Returns without saving or logging when the item is gone or already has this status,
            // so repeated calls produce no duplicate events.
            if (di == null || di.getStateInfo().getStatus() == status) {
                return;
            }
            StateInfo stateInfo = di.getStateInfo();
            stateInfo.setStatus(status);
            // Any status other than NONE clears the alert, while setting NONE keeps it.
            if (StateInfo.STATUS.NONE != status) {
                stateInfo.setAlert(null);
            }
            // Saves the StateInfo object itself rather than the whole item.
            gr.saveAndFlush(stateInfo);
            alerter.l7info(Options.prefixedBy(di), "proxmox.services.discovery.item.status.change", status);
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setConfirmToProceed(ProxmoxDiscoveryItem di, Boolean confirmToProceed, CommonConstants.CONFIRM_REASON confirmReason) throws ProxmoxDiscoveryServiceException {
        try {
            di = gr.reattach(di);
            // Uses save without flush, so the write reaches the database when the transaction
            // flushes or commits.
            di.setConfirmToProceed(confirmToProceed).setConfirmReason(confirmReason);
            gr.save(di);
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setHostBelongsToClusterAlarmShowed(ProxmoxDiscoveryItem di, Boolean hostBelongsToClusterAlarmShow)
        throws ProxmoxDiscoveryServiceException {
        try {
            di = gr.reattach(di);
            di.setHostBelongsToClusterAlarmShowed(hostBelongsToClusterAlarmShow);
            gr.save(di);
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setHost(ProxmoxDiscoveryItem di, String host) throws ProxmoxDiscoveryServiceException {
        try {
            di = gr.reattach(di);
            // Uses the item's setHostNoRollback rather than a plain setter, and flushes
            // immediately.
            di.setHostNoRollback(host);
            gr.saveAndFlush(di);
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * Has no transactional annotation. It updates only the viewed timestamp and does not reattach
     * the item.
     */
    public void updateLastViewed(Long id) throws ProxmoxDiscoveryServiceException {
        try {
            // The vid is built from the discovery item type and the numeric id. When no item is
            // found, nothing happens.
            ProxmoxDiscoveryItem di = (ProxmoxDiscoveryItem) InventoryUtils.get(gr,
                InventoryTypeService.toVid(ProxmoxConstants.TYPE.PROXMOX_DISCOVERY_ITEM, id));
            if (di != null) {
                di.setViewed(DatetimeUtils.getCurrentDatetime());
                gr.save(di);
            }
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * REQUIRES_NEW runs this read in its own transaction, separate from any transaction the caller
     * has open.
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public List<ProxmoxDiscoveryItem> getByProxyTransporter(TransporterHost proxyTransporter)
        throws ProxmoxDiscoveryServiceException {
        try {
            // Matches items whose proxyTransporterVid equals the vid derived from the given
            // transporter, with no extra restriction.
            return gr.getMultipleByAttribute(ProxmoxDiscoveryItem.class, null,
                "proxyTransporterVid", InventoryTypeService.toVid(proxyTransporter));
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }
}
