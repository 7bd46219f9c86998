package com.company.product.hypervisors.physical.discovery.core.services;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.StateInfo;
import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryItemServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Changes the state and the flags of physical discovery items, each in its own transaction.
 */
@Service
public class PhysicalDiscoveryItemService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /**
     * Sets the state and resets status and progress. An OK state also clears the alert, marks
     * pending changes as applied and, unless isPreserveAlarm, clears the item's alarms except
     * those of the preserveAlarms classes.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public PhysicalDiscoveryItem setState(PhysicalDiscoveryItem di, Stateful.STATE state, boolean isPreserveAlarm, Class... preserveAlarms) throws PhysicalDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            if (di == null) {
                return null;
            }
            di.getStateInfo().setState(state).setStatus(StateInfo.STATUS.NONE).setProgress(0);
            if (state.isOk()) {
                di.getStateInfo().setAlert(null);
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
                if (!isPreserveAlarm) {
                    if (preserveAlarms != null && preserveAlarms.length > 0) {
                        alerter.clearAlarmsWithPreservedEventsForItem(di, preserveAlarms);
                    } else {
                        alerter.clearAlarmsForItem(di);
                    }
                }
            }
            gr.saveAndFlush(di);
            alerter.l7info(Options.prefixedBy(di),
                    state.isOk() ? "physical.services.discovery.item.state.change1" : "physical.services.discovery.item.state.change2",
                    state);
            return di;
        } catch (Throwable t) {
            throw new PhysicalDiscoveryItemServiceException(t);
        }
    }

    /**
     * Does nothing when the status is unchanged; any status but NONE clears the alert.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setStatus(PhysicalDiscoveryItem di, StateInfo.STATUS status) throws PhysicalDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            if (di == null || di.getStateInfo().getStatus() == status) {
                return;
            }
            StateInfo stateInfo = di.getStateInfo();
            stateInfo.setStatus(status);
            if (StateInfo.STATUS.NONE != status) {
                stateInfo.setAlert(null);
            }
            gr.saveAndFlush(stateInfo);
            alerter.l7info(Options.prefixedBy(di), "physical.services.discovery.item.status.change", status);
        } catch (Throwable t) {
            throw new PhysicalDiscoveryItemServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setConfirmToProceed(PhysicalDiscoveryItem di, Boolean confirmToProceed, CommonConstants.CONFIRM_REASON confirmReason) throws PhysicalDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            di.setConfirmToProceed(confirmToProceed).setConfirmReason(confirmReason);
            gr.save(di);
        } catch (Throwable t) {
            throw new PhysicalDiscoveryItemServiceException(t);
        }
    }

    /**
     * Records that the cluster-disk warning was raised for the item, so it is raised only once.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setError326Shown(PhysicalDiscoveryItem di, Boolean error326Shown) throws PhysicalDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            di.setError326Shown(error326Shown);
            gr.save(di);
        } catch (Throwable t) {
            throw new PhysicalDiscoveryItemServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public PhysicalDiscoveryItem getById(Long id) {
        return (PhysicalDiscoveryItem) InventoryUtils.get(gr, InventoryTypeService.toVid(PhysicalConstants.TYPE.PHYSICAL_DISCOVERY_ITEM, id));
    }

    /**
     * The stored credential when the item names one, otherwise a password credential built from
     * the item's own username and password.
     */
    public Credential getCredentials(PhysicalDiscoveryItem di) {
        if (di.getCredentialVid() != null) {
            return InventoryUtils.getExisting(gr, di.getCredentialVid());
        }
        return new Credential().setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                .setUsername(di.getUsername())
                .setPassword(di.getPassword());
    }

    /**
     * The items that use the credential.
     */
    public List<PhysicalDiscoveryItem> getByCredentialVid(String credentialVid) {
        return gr.getMultipleByAttribute(PhysicalDiscoveryItem.class, null, "credentialVid", credentialVid);
    }
}
