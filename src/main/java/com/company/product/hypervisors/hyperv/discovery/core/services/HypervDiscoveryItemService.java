package com.company.product.hypervisors.hyperv.discovery.core.services;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.StateInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Changes the state and the flags of Hyper-V discovery items, each in its own transaction.
 */
@Service
public class HypervDiscoveryItemService {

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
    public HypervDiscoveryItem setState(HypervDiscoveryItem di, Stateful.STATE state, boolean isPreserveAlarm, Class... preserveAlarms) throws HypervDiscoveryServiceException {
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
                    state.isOk() ? "hyperv.services.discovery.item.state.change1" : "hyperv.services.discovery.item.state.change2",
                    state);
            return di;
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Does nothing when the status is unchanged; any status but NONE clears the alert.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setStatus(HypervDiscoveryItem di, StateInfo.STATUS status) throws HypervDiscoveryServiceException {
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
            alerter.l7info(Options.prefixedBy(di), "hyperv.services.discovery.item.status.change", status);
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setConfirmToProceed(HypervDiscoveryItem di, Boolean confirmToProceed, CommonConstants.CONFIRM_REASON confirmReason) throws HypervDiscoveryServiceException {
        try {
            di = gr.reattach(di);
            di.setConfirmToProceed(confirmToProceed).setConfirmReason(confirmReason);
            gr.save(di);
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setHostBelongsToClusterAlarmShowed(HypervDiscoveryItem di, Boolean hostBelongsToClusterAlarmShowed) throws HypervDiscoveryServiceException {
        try {
            di = gr.reattach(di);
            di.setHostBelongsToClusterAlarmShowed(hostBelongsToClusterAlarmShowed);
            gr.save(di);
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Stores the address found for the item, e.g. the cluster's FQDN.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setHost(HypervDiscoveryItem di, String host) throws HypervDiscoveryServiceException {
        try {
            di = gr.reattach(di);
            di.setHost(host);
            gr.saveAndFlush(di);
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }
}
