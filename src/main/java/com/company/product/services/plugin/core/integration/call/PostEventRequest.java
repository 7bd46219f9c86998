package com.company.product.services.plugin.core.integration.call;

import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.util.logging.Alerter;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A built event to be raised as an alarm of the source, within the job given by the job info.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PostEventRequest {
    private AccountInfo accountInfo;
    private Alerter alerter;
    private PluginEventHolder holder;
    private EventConstants.SOURCE source;
    private EventJobInfo jobInfo;
    private EventParameters eventParameters;
}
