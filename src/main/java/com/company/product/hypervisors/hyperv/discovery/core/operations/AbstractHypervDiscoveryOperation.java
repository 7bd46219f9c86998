package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;

/**
 * Shared base for Hyper-V discovery operations; it adds nothing to AbstractDiscoveryOperation.
 */
public abstract class AbstractHypervDiscoveryOperation extends AbstractDiscoveryOperation {
}
