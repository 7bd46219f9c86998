package com.company.product.hypervisors.vme.job.run.strategy.job;

import com.company.product.services.job.run.processing.strategy.job.integration.AbstractJobRunStrategyIntegration;

import org.springframework.stereotype.Component;

/**
 * VME backups are copied and recovered from tape by the repository job workflows.
 */
@Component
public class VmeJobRunStrategyIntegration extends AbstractJobRunStrategyIntegration {
}
