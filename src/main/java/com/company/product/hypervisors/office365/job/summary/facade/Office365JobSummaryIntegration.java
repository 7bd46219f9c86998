package com.company.product.hypervisors.office365.job.summary.facade;

import com.company.product.services.job.summary.facade.integration.AbstractJobSummaryIntegration;

import org.springframework.stereotype.Component;

/**
 * Job summary of Microsoft 365: its jobs choose their transporters at run time, so none is fixed.
 */
@Component
public class Office365JobSummaryIntegration extends AbstractJobSummaryIntegration {
}
