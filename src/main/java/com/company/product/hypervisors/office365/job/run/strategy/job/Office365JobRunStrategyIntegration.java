package com.company.product.hypervisors.office365.job.run.strategy.job;

import com.company.product.services.job.run.processing.strategy.job.integration.AbstractJobRunStrategyIntegration;

import org.springframework.stereotype.Component;

/**
 * Microsoft 365 backups are copied and recovered from tape by the repository job workflows.
 */
@Component
public class Office365JobRunStrategyIntegration extends AbstractJobRunStrategyIntegration {
}
