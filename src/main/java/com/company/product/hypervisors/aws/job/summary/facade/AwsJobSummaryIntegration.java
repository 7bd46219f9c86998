package com.company.product.hypervisors.aws.job.summary.facade;

import com.company.product.services.job.summary.facade.integration.AbstractJobSummaryIntegration;

import org.springframework.stereotype.Component;

/**
 * Job summary of AWS EC2: an instance is read by a transporter of its region, else by any that supports AWS, chosen at run time, so none is fixed.
 */
@Component
public class AwsJobSummaryIntegration extends AbstractJobSummaryIntegration {
}
