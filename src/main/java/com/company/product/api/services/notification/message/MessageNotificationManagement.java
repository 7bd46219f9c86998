package com.company.product.api.services.notification.message;

public interface MessageNotificationManagement {

    boolean isConfigured();
}
