package com.company.product.hypervisors.vmware.job.run.action.jobObject.mapping;

import org.springframework.stereotype.Component;

/**
 * Mapping resolver for VMware recovery (recovery from backups, flash boot, failover and failback
 * of recovered VMs).
 */
@Component("VmwareRecoveryMappingResolver")
public class RecoveryMappingResolver extends AbstractMappingResolver {
}
