package com.company.product.services.plugin.core.integration.call;

import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.util.logging.Alerter;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A posted event whose alarm is to be dismissed.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DismissEventRequest {
    private AccountInfo accountInfo;
    private Alerter alerter;
    private PluginEventHolder holder;
}
