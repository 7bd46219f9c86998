package com.company.product.hypervisors.vmware.job.summary.facade;

import com.company.product.services.job.summary.facade.integration.AbstractJobSummaryIntegration;

import org.springframework.stereotype.Component;

/**
 * Job summary of VMware: its jobs choose their transporters at run time, so none is fixed.
 */
@Component
public class VmwareJobSummaryIntegration extends AbstractJobSummaryIntegration {
}
