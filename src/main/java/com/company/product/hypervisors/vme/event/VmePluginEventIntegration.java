/*
 * Registers the inherited plugin event integration as a Spring service, adding no members of its
 * own.
 */
package com.company.product.hypervisors.vme.event;

import com.company.product.services.plugin.core.integration.AbstractPluginEventIntegration;

import org.springframework.stereotype.Service;

@Service
public class VmePluginEventIntegration extends AbstractPluginEventIntegration {}
