package com.company.product.hypervisors.nutanix.job.summary.facade;

import com.company.product.services.job.summary.facade.integration.AbstractJobSummaryIntegration;

import org.springframework.stereotype.Component;

/**
 * Job summary of Nutanix AHV: its jobs choose their transporters at run time, so none is fixed.
 */
@Component
public class NutanixJobSummaryIntegration extends AbstractJobSummaryIntegration {
}
