package com.company.product.services.plugin.core.integration.call;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.util.logging.Alerter;

import java.util.Arrays;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An event that a plugin reports, to be built into a product event.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateEventRequest {
    private AccountInfo accountInfo;
    private NotificationService.ID id;
    private Hint[] hints;
    private Exception exception;
    private PluginEventListener pluginEventListener;
    private EventParameters eventParameters;
    private Alerter alerter;

    @Override
    public String toString() {
        return "CreateEventRequest{id=" + id + ", hints=" + Arrays.toString(hints) + ", exception=" + exception
                + ", eventParameters=" + eventParameters + "}";
    }
}
