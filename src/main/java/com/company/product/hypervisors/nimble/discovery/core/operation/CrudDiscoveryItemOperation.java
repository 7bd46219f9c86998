package com.company.product.hypervisors.nimble.discovery.core.operation;

import com.company.product.hypervisors.nimble.discovery.core.exception.HpeNimbleDiscoveryException;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleStateInfo;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.core.AbstractDiscoveryItemStateService;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Changes the refresh status and the state of HPE Nimble discovery items.
 */
@Component
public class CrudDiscoveryItemOperation
        extends AbstractDiscoveryItemStateService<HpeNimbleDiscoveryItem, HpeNimbleStateInfo, HpeNimbleDiscoveryException> {

    public CrudDiscoveryItemOperation() {
        super("nimble.services.discovery.item.status.change", "nimble.services.discovery.item.state.change",
                "nimble.services.discovery.item.state.reset");
    }

    @Override
    protected HpeNimbleDiscoveryException newException(Throwable t) {
        return new HpeNimbleDiscoveryException(t);
    }

    @Override
    protected void applyEditChanges(HpeNimbleDiscoveryItem di) {
        di.applyEditChanges();
    }

    /**
     * Sets the refresh status; any status other than NONE clears the alert. Setting the same
     * status again does nothing.
     */
    @Transactional(readOnly = false, rollbackFor = {Throwable.class})
    public void changeDiscoveryItemStatus(HpeNimbleDiscoveryItem di, HpeNimbleStateInfo.STATUS status) throws HpeNimbleDiscoveryException {
        setStatus(di, status);
    }

    /**
     * Sets the state and resets status and progress. An OK state clears the alert and the item's
     * alarms, and applies pending edit changes.
     */
    @Transactional(readOnly = false, rollbackFor = {Throwable.class})
    public HpeNimbleDiscoveryItem changeDiscoveryItemState(HpeNimbleDiscoveryItem di, Stateful.STATE state) throws HpeNimbleDiscoveryException {
        return setState(di, state);
    }
}
