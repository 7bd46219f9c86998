package com.company.product.hypervisors.hyperv.licensing;

import com.company.product.services.licensing.allocation.integration.AbstractResourceUsageInfoManagementIntegration;

import org.springframework.stereotype.Service;

/**
 * Registers Hyper-V for resource usage handling; all behaviour comes from the base class.
 */
@Service
public class HypervResourceUsageInfoManagementIntegration extends AbstractResourceUsageInfoManagementIntegration {
}
