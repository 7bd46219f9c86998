package com.company.product.services.notification.visual.core.integration;

import com.company.product.services.notification.visual.core.VisualNotificationServiceException;
import com.company.product.services.notification.visual.core.integration.call.VisualNotificationStateResponse;

/**
 * A source of the error counts that the UI shows as notification badges.
 */
public interface VisualNotificationServiceIntegration {

    VisualNotificationStateResponse getNotificationState() throws VisualNotificationServiceException;

    /**
     * Whether the errors concern the product's configuration.
     */
    boolean isRelatedToConfiguration();
}
