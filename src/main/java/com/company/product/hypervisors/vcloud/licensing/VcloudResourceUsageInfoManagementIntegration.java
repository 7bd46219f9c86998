package com.company.product.hypervisors.vcloud.licensing;

import com.company.product.services.licensing.allocation.integration.AbstractResourceUsageInfoManagementIntegration;

import org.springframework.stereotype.Service;

/**
 * Registers VMware Cloud Director for resource usage handling; all behaviour comes from the base class.
 */
@Service
public class VcloudResourceUsageInfoManagementIntegration extends AbstractResourceUsageInfoManagementIntegration {
}
