package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.model.Hierarchical;

/**
 * A network adapter of a virtual machine.
 */
public interface VmVirtualNic extends Hierarchical {

    String getNicIdentifier();

    /**
     * The network the adapter is connected to, null when it is not connected.
     */
    Net getNetwork();

}
