package com.company.product.hypervisors.nas.job.run.strategy.job;

import com.company.product.services.job.run.processing.strategy.job.integration.AbstractJobRunStrategyIntegration;

import org.springframework.stereotype.Component;

/**
 * NAS file share backups are copied and recovered from tape by the repository job workflows.
 */
@Component
public class NasJobRunStrategyIntegration extends AbstractJobRunStrategyIntegration {
}
