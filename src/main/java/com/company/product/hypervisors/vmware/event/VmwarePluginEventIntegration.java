package com.company.product.hypervisors.vmware.event;

import com.company.product.services.plugin.core.integration.AbstractPluginEventIntegration;

import org.springframework.stereotype.Service;

/**
 * The events that the VMware plugin posts during a job, turned into alarms as for every plugin.
 */
@Service
public class VmwarePluginEventIntegration extends AbstractPluginEventIntegration {}
