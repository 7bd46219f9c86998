package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.model.Hierarchical;

/**
 * A cluster of virtual hosts.
 */
public interface VirtualCluster extends Hierarchical {

}
