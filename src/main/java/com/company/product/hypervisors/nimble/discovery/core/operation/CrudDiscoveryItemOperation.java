package com.company.product.hypervisors.nimble.discovery.core.operation;

import com.company.product.hypervisors.nimble.discovery.core.exception.HpeNimbleDiscoveryException;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleStateInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Changes the refresh status and the state of HPE Nimble discovery items.
 */
@Component
public class CrudDiscoveryItemOperation {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /**
     * Sets the refresh status; any status other than NONE clears the alert. Setting the same
     * status again does nothing.
     */
    @Transactional(readOnly = false, rollbackFor = {Throwable.class})
    public void changeDiscoveryItemStatus(HpeNimbleDiscoveryItem di, HpeNimbleStateInfo.STATUS status) throws HpeNimbleDiscoveryException {
        try {
            di = gr.reattach(di);
            if (di != null && di.getStateInfo().getStatus() != status) {
                HpeNimbleStateInfo stateInfo = di.getStateInfo();
                stateInfo.setStatus(status);
                if (HpeNimbleStateInfo.STATUS.NONE != status) {
                    stateInfo.setAlert(null);
                }
                gr.saveAndFlush(stateInfo);
                alerter.l7info(Options.prefixedBy(di), "nimble.services.discovery.item.status.change", status);
            }
        } catch (Throwable t) {
            throw new HpeNimbleDiscoveryException(t);
        }
    }

    /**
     * Sets the state and resets status and progress. An OK state clears the alert and the item's
     * alarms, and applies pending edit changes.
     */
    @Transactional(readOnly = false, rollbackFor = {Throwable.class})
    public HpeNimbleDiscoveryItem changeDiscoveryItemState(HpeNimbleDiscoveryItem di, Stateful.STATE state) throws HpeNimbleDiscoveryException {
        try {
            di = gr.reattach(di);
            di.getStateInfo()
                    .setState(state)
                    .setStatus(HpeNimbleStateInfo.STATUS.NONE)
                    .setProgress(0);
            if (state.isOk()) {
                di.getStateInfo().setAlert(null);
                di.applyEditChanges();
                di.getStateInfo().setChangeStatus(HpeNimbleStateInfo.CHANGE_STATUS.NONE);
                alerter.clearAlarmsForItem(di);
            }
            gr.saveAndFlush(di);
            alerter.l7info(Options.prefixedBy(di),
                    state.isOk() ? "nimble.services.discovery.item.state.change" : "nimble.services.discovery.item.state.reset", state);
            return di;
        } catch (Throwable t) {
            throw new HpeNimbleDiscoveryException(t);
        }
    }
}
