package com.company.product.hypervisors.vmware.job.run.action.jobObject.mapping;

import org.springframework.stereotype.Component;

/**
 * Mapping resolver for VMware replication (VM to VM and from backups).
 */
@Component("VmwareReplicationMappingResolver")
public class ReplicationMappingResolver extends AbstractMappingResolver {
}
