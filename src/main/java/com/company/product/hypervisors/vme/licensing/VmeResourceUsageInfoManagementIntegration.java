/*
 * Registers a VME resource-usage integration as a Spring service; all of its behaviour comes from
 * the inherited base class.
 */
package com.company.product.hypervisors.vme.licensing;

import com.company.product.services.licensing.allocation.integration.AbstractResourceUsageInfoManagementIntegration;

import org.springframework.stereotype.Service;

@Service
public class VmeResourceUsageInfoManagementIntegration extends AbstractResourceUsageInfoManagementIntegration {
}
