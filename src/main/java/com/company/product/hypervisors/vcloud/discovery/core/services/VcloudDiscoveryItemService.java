package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.hypervisors.vcloud.discovery.core.model.StateInfo;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDiscoveryItemServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Changes the state and the status of vCloud discovery items, each in its own transaction.
 */
@Service
public class VcloudDiscoveryItemService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /**
     * Sets the state and resets status and progress. An OK state also clears the alert, marks
     * pending changes as applied and, unless isPreserveAlarm, clears the item's alarms.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public VcloudDiscoveryItem setState(VcloudDiscoveryItem di, Stateful.STATE state, boolean isPreserveAlarm)
            throws VcloudDiscoveryItemServiceException {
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
                    alerter.clearAlarmsForItem(di);
                }
            }
            gr.saveAndFlush(di);
            alerter.l7info(Options.prefixedBy(di),
                    state.isOk() ? "vcloud.services.discovery.item.state.change1" : "vcloud.services.discovery.item.state.change2",
                    state);
            return di;
        } catch (Throwable t) {
            throw new VcloudDiscoveryItemServiceException(t);
        }
    }

    /**
     * Does nothing when the status is unchanged; any status but NONE clears the alert.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setStatus(VcloudDiscoveryItem di, StateInfo.STATUS status) throws VcloudDiscoveryItemServiceException {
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
            alerter.l7info(Options.prefixedBy(di), "vcloud.services.discovery.item.status.change", status);
        } catch (Throwable t) {
            throw new VcloudDiscoveryItemServiceException(t);
        }
    }
}
