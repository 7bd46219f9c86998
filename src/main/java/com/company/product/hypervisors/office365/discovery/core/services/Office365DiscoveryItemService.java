package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.StateInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps the state of Office365 discovery items.
 */
@Service
public class Office365DiscoveryItemService {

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
    public Office365DiscoveryItem setState(Office365DiscoveryItem di, Stateful.STATE state, boolean isPreserveAlarm) throws Office365DiscoveryServiceException {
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
                    state.isOk() ? "office365.services.discovery.item.state.change1" : "office365.services.discovery.item.state.change2", state);
            return di;
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Sets the status; any status other than NONE clears the alert. An unchanged status writes
     * nothing.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setStatus(Office365DiscoveryItem di, StateInfo.STATUS status) throws Office365DiscoveryServiceException {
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
            alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.status.change", status);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Stamps the time the item was last opened in the user interface.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateLastViewed(Long id) throws Office365DiscoveryServiceException {
        try {
            Office365DiscoveryItem di = gr.get(Office365DiscoveryItem.class, id);
            if (di == null) {
                return;
            }
            di.setViewed(DatetimeUtils.getCurrentDatetime());
            gr.save(di);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }
}
