package com.company.product.hypervisors.vmware.job.run.strategy.job;

import com.company.product.services.job.run.processing.strategy.job.integration.AbstractJobRunStrategyIntegration;

import org.springframework.stereotype.Component;

/**
 * VMware VM backups are copied and recovered from tape by the repository job workflows.
 */
@Component
public class VmwareJobRunStrategyIntegration extends AbstractJobRunStrategyIntegration {
}
