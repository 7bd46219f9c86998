package com.company.product.services.plugin.core.integration;

import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.services.plugin.core.integration.call.CreateEventRequest;
import com.company.product.services.plugin.core.integration.call.DismissEventRequest;
import com.company.product.services.plugin.core.integration.call.PostEventRequest;

/**
 * Turns the events that plugins report into product events: creates them, raises them as alarms
 * and dismisses them. Obtained through the integration locator.
 */
public interface PluginEventIntegration {

    PluginEventHolder createEvent(CreateEventRequest request);

    void post(PostEventRequest request);

    void dismiss(DismissEventRequest request);
}
