package com.company.product.services.transporter.core.integration.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What an integration prepared for a discovery; kept so a failed discovery can be cleaned up.
 */
@Setter
@Getter
@Accessors(chain = true)
public class PrepareForDiscoveryResponse {
    /**
     * Whether the integration changed anything that a failed discovery has to undo.
     */
    private boolean changed;
}
