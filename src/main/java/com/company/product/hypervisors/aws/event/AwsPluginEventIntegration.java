package com.company.product.hypervisors.aws.event;

import com.company.product.services.plugin.core.integration.AbstractPluginEventIntegration;

import org.springframework.stereotype.Service;

/**
 * Turns the events that the AWS plugin reports during a job (errors 160 to 173 among them) into
 * alarms, as the shared base does.
 */
@Service
public class AwsPluginEventIntegration extends AbstractPluginEventIntegration {}
