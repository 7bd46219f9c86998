package com.company.product.hypervisors.physical.licensing;

import com.company.product.services.licensing.allocation.integration.AbstractResourceUsageInfoManagementIntegration;

import org.springframework.stereotype.Service;

/**
 * Registers physical machines for resource usage handling; all behaviour comes from the base class.
 */
@Service
public class PhysicalResourceUsageInfoManagementIntegration extends AbstractResourceUsageInfoManagementIntegration {
}
