/*
 * Common base type for the VME discovery operations below; it adds nothing to its parent class.
 */
package com.company.product.hypervisors.vme.discovery.core.operations;

import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;

public abstract class AbstractVmeDiscoveryOperation extends AbstractDiscoveryOperation {
    // no specialization
}
