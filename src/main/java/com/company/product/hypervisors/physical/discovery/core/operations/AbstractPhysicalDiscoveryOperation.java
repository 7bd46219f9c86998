package com.company.product.hypervisors.physical.discovery.core.operations;

import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Shared base for physical discovery operations: the dump alerter that keeps the full output of
 * commands run on machines, besides what AbstractDiscoveryOperation gives.
 */
public abstract class AbstractPhysicalDiscoveryOperation extends AbstractDiscoveryOperation {

    @Autowired
    @Qualifier("AlerterDump")
    protected Alerter alerterDump;
}
