package com.company.product.hypervisors.office365.licensing;

import com.company.product.services.licensing.allocation.integration.AbstractResourceUsageInfoManagementIntegration;

import org.springframework.stereotype.Service;

/**
 * Registers Microsoft 365 for resource usage handling; all behaviour comes from the base class.
 */
@Service
public class Office365ResourceUsageInfoManagementIntegration extends AbstractResourceUsageInfoManagementIntegration {
}
