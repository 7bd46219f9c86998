package com.company.product.hypervisors.hyperv.job.run.action.jobObject.mapping;

import org.springframework.stereotype.Component;

/**
 * Mapping resolver for Hyper-V recovery (flash boot, failover and failback of recovered VMs).
 */
@Component("HypervRecoveryMappingResolver")
public class RecoveryMappingResolver extends AbstractMappingResolver {
}
