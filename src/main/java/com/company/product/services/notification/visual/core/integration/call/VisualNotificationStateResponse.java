package com.company.product.services.notification.visual.core.integration.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VisualNotificationStateResponse {
    private int errorCount;
}
