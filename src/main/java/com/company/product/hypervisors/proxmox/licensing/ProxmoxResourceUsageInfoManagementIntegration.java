package com.company.product.hypervisors.proxmox.licensing;

import com.company.product.services.licensing.allocation.integration.AbstractResourceUsageInfoManagementIntegration;

import org.springframework.stereotype.Service;

/**
 * Registers Proxmox for resource usage handling; all behaviour comes from the base class.
 */
@Service
public class ProxmoxResourceUsageInfoManagementIntegration extends AbstractResourceUsageInfoManagementIntegration {
}
