package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryItemServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.StateInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AwsDiscoveryItemService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Transactional(readOnly = false, rollbackFor = {Throwable.class})
    public void setStatus(AwsDiscoveryItem di, StateInfo.STATUS status) throws AwsDiscoveryItemServiceException {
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
                alerter.l7info(Options.prefixedBy(di), "aws.services.discovery.item.status.change", status);
            }
        } catch (Throwable t) {
            throw new AwsDiscoveryItemServiceException(t);
        }
    }

    /**
     * Always resets status to NONE and progress to 0. Only an OK state clears the alert, applies
     * pending edit changes and resets the change status. Item alarms are cleared unless
     * preserveAlarms is set. Callers should use the returned reattached instance rather than the
     * one passed in.
     */
    @Transactional(readOnly = false, rollbackFor = {Throwable.class})
    public AwsDiscoveryItem setState(AwsDiscoveryItem di, Stateful.STATE state, boolean preserveAlarms) throws AwsDiscoveryItemServiceException {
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
                if (!preserveAlarms) {
                    alerter.clearAlarmsForItem(di);
                }
            }
            gr.saveAndFlush(di);
            alerter.l7info(Options.prefixedBy(di),
                    state.isOk() ? "aws.services.discovery.item.state.change" : "aws.services.discovery.item.state.reset", state);
            return di;
        } catch (Throwable t) {
            throw new AwsDiscoveryItemServiceException(t);
        }
    }

    /**
     * The discovery items whose credentials belong to the AWS account with the given id.
     */
    public List<AwsDiscoveryItem> getDiscoveryItemByAccountId(String accountId) {
        return gr.getMultipleByAttribute(AwsDiscoveryItem.class, null, "accountId", accountId);
    }
}
