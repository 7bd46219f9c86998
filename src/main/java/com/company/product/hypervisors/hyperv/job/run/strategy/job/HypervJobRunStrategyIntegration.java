package com.company.product.hypervisors.hyperv.job.run.strategy.job;

import com.company.product.services.job.run.processing.strategy.job.integration.AbstractJobRunStrategyIntegration;

import org.springframework.stereotype.Component;

/**
 * Hyper-V backups are copied and recovered from tape by the repository job workflows.
 */
@Component
public class HypervJobRunStrategyIntegration extends AbstractJobRunStrategyIntegration {
}
