package com.company.product.hypervisors.vmware.licensing;

import com.company.product.services.licensing.allocation.integration.AbstractResourceUsageInfoManagementIntegration;

import org.springframework.stereotype.Service;

/**
 * Registers VMware for resource usage handling; all behaviour comes from the base class.
 */
@Service
public class VmwareResourceUsageInfoManagementIntegration extends AbstractResourceUsageInfoManagementIntegration {
}
