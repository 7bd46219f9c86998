package com.company.product.hypervisors.nas.discovery.core.services;

import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.StateInfo;
import com.company.product.hypervisors.nas.discovery.core.services.exception.NasDiscoveryItemServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads NAS discovery items and changes their state and status, each change in its own
 * transaction.
 */
@Service
public class NasDiscoveryItemService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /**
     * The items reached through the transporter.
     */
    @Transactional(readOnly = true)
    public List<NasDiscoveryItem> getByTransporter(TransporterHost th) {
        return gr.getMultipleByAttribute(NasDiscoveryItem.class, null, "transporterHost", th);
    }

    /**
     * Every NAS discovery item.
     */
    @Transactional(readOnly = true)
    public List<NasDiscoveryItem> getAll() {
        return gr.getAll(NasDiscoveryItem.class);
    }

    /**
     * Sets the state and resets status and progress. An OK state also clears the alert, marks
     * pending changes as applied and, unless isPreserveAlarm, clears the item's alarms.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public NasDiscoveryItem setState(NasDiscoveryItem di, Stateful.STATE state, boolean isPreserveAlarm)
            throws NasDiscoveryItemServiceException {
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
                    state.isOk() ? "nas.services.discovery.item.state.change1" : "nas.services.discovery.item.state.change2",
                    state);
            return di;
        } catch (Throwable t) {
            throw new NasDiscoveryItemServiceException(t);
        }
    }

    /**
     * Does nothing when the status is unchanged; any status but NONE clears the alert.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setStatus(NasDiscoveryItem di, StateInfo.STATUS status) throws NasDiscoveryItemServiceException {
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
            alerter.l7info(Options.prefixedBy(di), "nas.services.discovery.item.status.change", status);
        } catch (Throwable t) {
            throw new NasDiscoveryItemServiceException(t);
        }
    }

    /**
     * Items whose status is an intermediate one, left so by an interrupted refresh.
     */
    @Transactional(readOnly = true)
    public List<NasDiscoveryItem> getInIntermediateStatuses() {
        List<NasDiscoveryItem> items = gr.getAll(NasDiscoveryItem.class);
        items.removeIf(di -> di.getStateInfo() == null
                || !StateInfo.STATUS.getIntermediateStates().contains(di.getStateInfo().getStatus()));
        return items;
    }
}
