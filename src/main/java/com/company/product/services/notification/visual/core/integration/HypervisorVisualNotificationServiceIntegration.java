package com.company.product.services.notification.visual.core.integration;

/**
 * The notification badge source of a hypervisor type; its errors concern the configuration of
 * the hypervisor's items.
 */
public interface HypervisorVisualNotificationServiceIntegration extends VisualNotificationServiceIntegration {

    @Override
    default boolean isRelatedToConfiguration() {
        return true;
    }
}
