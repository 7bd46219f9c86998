package com.company.product.services.hypervisor.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.model.AbstractDiscoveryItemStateInfo;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Transactional;

/**
 * Sets the status and the state of the discovery items of one hypervisor type and logs each change
 * under the message keys of that type.
 *
 * @param <T> the discovery item type
 * @param <S> its state info type
 * @param <E> the exception that wraps any failure
 */
public abstract class AbstractDiscoveryItemStateService<T extends DiscoveryItem, S extends AbstractDiscoveryItemStateInfo<S>,
        E extends Exception> {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    protected GenericResolver gr;

    private final String statusChangeKey;

    private final String stateChangeKey;

    private final String stateResetKey;

    /**
     * @param statusChangeKey the message logged when the status changes
     * @param stateChangeKey the message logged when the state is set to an ok state
     * @param stateResetKey the message logged when the state is set to any other state
     */
    protected AbstractDiscoveryItemStateService(String statusChangeKey, String stateChangeKey, String stateResetKey) {
        this.statusChangeKey = statusChangeKey;
        this.stateChangeKey = stateChangeKey;
        this.stateResetKey = stateResetKey;
    }

    /**
     * The exception of the type that wraps the failure.
     */
    protected abstract E newException(Throwable t);

    /**
     * Takes the pending edits of the item as its applied values.
     */
    protected abstract void applyEditChanges(T di);

    @SuppressWarnings("unchecked")
    private S stateInfoOf(T di) {
        return (S) di.getStateInfo();
    }

    @Transactional(readOnly = false, rollbackFor = {Throwable.class})
    public void setStatus(T di, AbstractDiscoveryItemStateInfo.STATUS status) throws E {
        try {
            // The change is made on the reattached instance. A null result means nothing is saved
            // and no log entry is written.
            di = gr.reattach(di);
            // Setting the same status again does nothing, so no duplicate save or status-change
            // log entry is made.
            if (di != null && stateInfoOf(di).getStatus() != status) {
                S stateInfo = stateInfoOf(di);
                stateInfo.setStatus(status);
                // The alert survives only when the status goes back to NONE. Any other status
                // clears it.
                if (AbstractDiscoveryItemStateInfo.STATUS.NONE != status) {
                    stateInfo.setAlert(null);
                }
                gr.saveAndFlush(stateInfo);
                alerter.l7info(Options.prefixedBy(di), statusChangeKey, status);
            }
        } catch (Throwable t) {
            throw newException(t);
        }
    }

    /**
     * Like {@link #setState(DiscoveryItem, Stateful.STATE, boolean)}, always clearing the item's alarms on an ok state.
     */
    @Transactional(readOnly = false, rollbackFor = {Throwable.class})
    public T setState(T di, Stateful.STATE state) throws E {
        return setState(di, state, false);
    }

    /**
     * Always resets status to NONE and progress to 0. Only an OK state clears the alert, applies
     * pending edit changes and resets the change status. Item alarms are cleared unless
     * preserveAlarms is set. Callers should use the returned reattached instance rather than the
     * one passed in.
     */
    @Transactional(readOnly = false, rollbackFor = {Throwable.class})
    public T setState(T di, Stateful.STATE state, boolean preserveAlarms) throws E {
        try {
            di = gr.reattach(di);
            if (di == null) {
                return null;
            }
            stateInfoOf(di)
                    .setState(state)
                    .setStatus(AbstractDiscoveryItemStateInfo.STATUS.NONE)
                    .setProgress(0);
            if (state.isOk()) {
                stateInfoOf(di).setAlert(null);
                applyEditChanges(di);
                stateInfoOf(di).setChangeStatus(AbstractDiscoveryItemStateInfo.CHANGE_STATUS.NONE);
                if (!preserveAlarms) {
                    alerter.clearAlarmsForItem(di);
                }
            }
            gr.saveAndFlush(di);
            alerter.l7info(Options.prefixedBy(di), state.isOk() ? stateChangeKey : stateResetKey, state);
            return di;
        } catch (Throwable t) {
            throw newException(t);
        }
    }
}
