package com.company.product.services.hypervisor.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.model.AbstractDiscoveryItemStateInfo;
import com.company.product.services.hypervisor.model.AbstractStorageArrayDiscoveryItem;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Transactional;

/**
 * Sets the status and the state of the discovery items of a storage array type and logs each change
 * under the message keys of that type.
 *
 * @param <T> the discovery item type
 * @param <S> its state info type
 * @param <E> the exception that wraps any failure
 */
public abstract class AbstractStorageArrayDiscoveryItemService<T extends AbstractStorageArrayDiscoveryItem<T, S>,
        S extends AbstractDiscoveryItemStateInfo<S>, E extends Exception> {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    private final String keyPrefix;

    /**
     * @param keyPrefix the first part of the message keys of the type, such as "netapp"
     */
    protected AbstractStorageArrayDiscoveryItemService(String keyPrefix) {
        this.keyPrefix = keyPrefix;
    }

    /**
     * The exception of the type that wraps the failure.
     */
    protected abstract E newException(Throwable t);

    @Transactional(readOnly = false, rollbackFor = {Throwable.class})
    public void setStatus(T di, AbstractDiscoveryItemStateInfo.STATUS status) throws E {
        try {
            // The change is made on the reattached instance. A null result means nothing is saved
            // and no log entry is written.
            di = gr.reattach(di);
            // Setting the same status again does nothing, so no duplicate save or status-change
            // log entry is made.
            if (di != null && di.getStateInfo().getStatus() != status) {
                S stateInfo = di.getStateInfo();
                stateInfo.setStatus(status);
                // The alert survives only when the status goes back to NONE. Any other status
                // clears it.
                if (AbstractDiscoveryItemStateInfo.STATUS.NONE != status) {
                    stateInfo.setAlert(null);
                }
                gr.saveAndFlush(stateInfo);
                alerter.l7info(Options.prefixedBy(di), keyPrefix + ".services.discovery.item.status.change", status);
            }
        } catch (Throwable t) {
            throw newException(t);
        }
    }

    /**
     * Always resets status to NONE and progress to 0. Only an OK state clears the alert, applies
     * pending edit changes and resets the change status. Item alarms are cleared. Callers should use the returned reattached instance rather than the
     * one passed in.
     */
    @Transactional(readOnly = false, rollbackFor = {Throwable.class})
    public T setState(T di, Stateful.STATE state) throws E {
        try {
            di = gr.reattach(di);
            di.getStateInfo()
                    .setState(state)
                    .setStatus(AbstractDiscoveryItemStateInfo.STATUS.NONE)
                    .setProgress(0);
            if (state.isOk()) {
                di.getStateInfo().setAlert(null);
                di.applyEditChanges();
                di.getStateInfo().setChangeStatus(AbstractDiscoveryItemStateInfo.CHANGE_STATUS.NONE);
                alerter.clearAlarmsForItem(di);
            }
            gr.saveAndFlush(di);
            alerter.l7info(Options.prefixedBy(di),
                    keyPrefix + (state.isOk() ? ".services.discovery.item.state.change" : ".services.discovery.item.state.reset"), state);
            return di;
        } catch (Throwable t) {
            throw newException(t);
        }
    }
}
