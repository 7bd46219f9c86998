package com.company.product.hypervisors.nutanix.licensing;

import com.company.product.services.licensing.allocation.integration.AbstractResourceUsageInfoManagementIntegration;

import org.springframework.stereotype.Service;

/**
 * Registers Nutanix AHV for resource usage handling; all behaviour comes from the base class.
 */
@Service
public class NutanixResourceUsageInfoManagementIntegration extends AbstractResourceUsageInfoManagementIntegration {
}
