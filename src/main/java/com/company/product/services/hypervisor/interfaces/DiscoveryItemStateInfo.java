package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;

/**
 * The state row of a discovery item: its state, refresh progress and alert.
 */
public interface DiscoveryItemStateInfo {

    Stateful.STATE getState();

    Integer getProgress();

    DiscoveryItemStateInfo setProgress(Integer progress);

    Alert getAlert();

    DiscoveryItemStateInfo setAlert(Alert alert);

}
