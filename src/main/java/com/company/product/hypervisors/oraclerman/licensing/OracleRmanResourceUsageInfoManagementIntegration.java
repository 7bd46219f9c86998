package com.company.product.hypervisors.oraclerman.licensing;

import com.company.product.services.licensing.allocation.integration.AbstractResourceUsageInfoManagementIntegration;

import org.springframework.stereotype.Service;

/**
 * Registers Oracle RMAN for resource usage handling; all behaviour comes from the base class.
 */
@Service
public class OracleRmanResourceUsageInfoManagementIntegration extends AbstractResourceUsageInfoManagementIntegration {
}
