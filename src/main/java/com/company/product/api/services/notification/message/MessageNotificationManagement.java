package com.company.product.api.services.notification.message;

/**
 * Remote API of message notifications.
 */
public interface MessageNotificationManagement {

    boolean isConfigured();
}
