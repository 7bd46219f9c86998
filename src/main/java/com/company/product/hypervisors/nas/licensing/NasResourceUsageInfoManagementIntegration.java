package com.company.product.hypervisors.nas.licensing;

import com.company.product.services.licensing.allocation.integration.AbstractResourceUsageInfoManagementIntegration;

import org.springframework.stereotype.Service;

/**
 * Registers NAS file shares for resource usage handling; all behaviour comes from the base class.
 */
@Service
public class NasResourceUsageInfoManagementIntegration extends AbstractResourceUsageInfoManagementIntegration {
}
