package com.company.product.hypervisors.netapp.discovery.core.services;

import com.company.product.hypervisors.netapp.discovery.core.exception.NetAppDiscoveryItemServiceException;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.hypervisors.hpe3par.discovery.core.model.StateInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class NetAppDiscoveryItemService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Transactional(readOnly = false, rollbackFor = {Throwable.class})
    public void setStatus(NetAppDiscoveryItem di, StateInfo.STATUS status) throws NetAppDiscoveryItemServiceException {
        try {
            // The change is made on the reattached instance. A null result means nothing is saved
            // and no log entry is written.
            di = gr.reattach(di);
            // Setting the same status again does nothing, so no duplicate save or status-change
            // log entry is made.
            if (di != null && di.getStateInfo().getStatus() != status) {
                StateInfo stateInfo = di.getStateInfo();
                stateInfo.setStatus(status);
                // The alert survives only when the status goes back to NONE. Any other status
                // clears it.
                if (StateInfo.STATUS.NONE != status) {
                    stateInfo.setAlert(null);
                }
                gr.saveAndFlush(stateInfo);
                alerter.l7info(Options.prefixedBy(di), "netapp.services.discovery.item.status.change", status);
            }
        } catch (Throwable t) {
            throw new NetAppDiscoveryItemServiceException(t);
        }
    }

    /**
     * Always resets status to NONE and progress to 0. Only an OK state clears the alert, applies
     * pending edit changes and resets the change status. Item alarms are cleared. Callers should use the returned reattached instance rather than the
     * one passed in.
     */
    @Transactional(readOnly = false, rollbackFor = {Throwable.class})
    public NetAppDiscoveryItem setState(NetAppDiscoveryItem di, Stateful.STATE state) throws NetAppDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            di.getStateInfo()
                    .setState(state)
                    .setStatus(StateInfo.STATUS.NONE)
                    .setProgress(0);
            if (state.isOk()) {
                di.getStateInfo().setAlert(null);
                di.applyEditChanges();
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
                alerter.clearAlarmsForItem(di);
            }
            gr.saveAndFlush(di);
            alerter.l7info(Options.prefixedBy(di),
                    state.isOk() ? "netapp.services.discovery.item.state.change" : "netapp.services.discovery.item.state.reset", state);
            return di;
        } catch (Throwable t) {
            throw new NetAppDiscoveryItemServiceException(t);
        }
    }

}
