package com.company.product.hypervisors.aws.licensing;

import com.company.product.services.licensing.allocation.integration.AbstractResourceUsageInfoManagementIntegration;

import org.springframework.stereotype.Service;

/**
 * Registers AWS EC2 for resource usage handling; all behaviour comes from the base class.
 */
@Service
public class AwsResourceUsageInfoManagementIntegration extends AbstractResourceUsageInfoManagementIntegration {
}
