package com.company.product.hypervisors.physical.event;

import com.company.product.services.plugin.core.integration.AbstractPluginEventIntegration;

import org.springframework.stereotype.Service;

/**
 * Turns the events that the physical machine plugin reports during a job into alarms, as the
 * shared base does. The bare-metal recovery variant (BmrPluginEventIntegration) is injected
 * directly by its users.
 */
@Service
public class PhysicalPluginEventIntegration extends AbstractPluginEventIntegration {}
