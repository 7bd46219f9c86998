package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.state.Alert;

/**
 * A discovery item that a tenant gets assigned from the master tenant. Its state follows the
 * refreshes of the master item.
 */
public interface AssignedDiscoveryItem {

    /**
     * Marks the item as refreshing when refresh is true; otherwise ends the refresh, as
     * inaccessible with newAlert when inaccessibleStatus is true, or as OK.
     */
    void changeState(boolean refresh, boolean inaccessibleStatus, Alert newAlert);

}
