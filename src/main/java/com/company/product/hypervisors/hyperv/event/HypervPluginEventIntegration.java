package com.company.product.hypervisors.hyperv.event;

import com.company.product.services.plugin.core.integration.AbstractPluginEventIntegration;

import org.springframework.stereotype.Service;

/**
 * Turns the events of the Hyper-V plugin into alarms as the shared integration does; it serves the
 * Hyper-V hypervisor type.
 */
@Service
public class HypervPluginEventIntegration extends AbstractPluginEventIntegration {}
