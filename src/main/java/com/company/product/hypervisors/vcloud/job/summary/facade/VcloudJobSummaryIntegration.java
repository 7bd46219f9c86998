package com.company.product.hypervisors.vcloud.job.summary.facade;

import com.company.product.services.job.summary.facade.integration.AbstractJobSummaryIntegration;

import org.springframework.stereotype.Component;

/**
 * Job summary of vCloud: its jobs choose their transporters at run time, so none is fixed.
 */
@Component
public class VcloudJobSummaryIntegration extends AbstractJobSummaryIntegration {
}
