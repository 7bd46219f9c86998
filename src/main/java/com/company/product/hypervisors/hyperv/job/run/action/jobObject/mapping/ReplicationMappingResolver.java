package com.company.product.hypervisors.hyperv.job.run.action.jobObject.mapping;

import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.job.management.core.model.SourceObject;

import org.springframework.stereotype.Component;

/**
 * Mapping resolver for Hyper-V replication. A replica keeps the networks of its source unless the
 * job maps them, so there is no default target network.
 */
@Component("HypervReplicationMappingResolver")
public class ReplicationMappingResolver extends AbstractMappingResolver {

    @Override
    public Net resolveDefaultTargetNetwork(SourceObject sourceObject) {
        return null;
    }
}
