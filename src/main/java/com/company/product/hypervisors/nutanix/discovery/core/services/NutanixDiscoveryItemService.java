package com.company.product.hypervisors.nutanix.discovery.core.services;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.StateInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;


import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps the state of Nutanix discovery items.
 */
@Service
public class NutanixDiscoveryItemService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
    @Autowired
    private GenericResolver gr;

    /**
     * Sets the state and ends any status in progress. An ok state also accepts the pending edits and
     * clears the alert and, unless isPreserveAlarm is set, the alarms of the item.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public NutanixDiscoveryItem setState(NutanixDiscoveryItem di, Stateful.STATE state, boolean isPreserveAlarm) throws NutanixDiscoveryServiceException {
        try {
            di = gr.reattach(di);
            di.getStateInfo().setState(state).setStatus(StateInfo.STATUS.NONE).setProgress(0);
            if (state.isOk()) {
                di.getStateInfo().setAlert(null);
                di.applyEditChanges();
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
                if (!isPreserveAlarm) {
                    alerter.clearAlarmsForItem(di);
                }
            }
            gr.saveAndFlush(di);
            alerter.l7info(Options.prefixedBy(di),
                    state.isOk() ? "nutanix.services.discovery.item.state.change1" : "nutanix.services.discovery.item.state.change2", state);
            return di;
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Sets the status; any status other than NONE clears the alert. An unchanged status writes
     * nothing.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setStatus(NutanixDiscoveryItem di, StateInfo.STATUS status) throws NutanixDiscoveryServiceException {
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
            alerter.l7info(Options.prefixedBy(di), "nutanix.services.discovery.item.status.change", status);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }
}
