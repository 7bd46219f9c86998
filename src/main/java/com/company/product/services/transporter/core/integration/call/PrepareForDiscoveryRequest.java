package com.company.product.services.transporter.core.integration.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Lets an integration prepare a transporter before it is discovered: isNew for a transporter
 * just added, changeIsPending for one just edited.
 */
@Setter
@Getter
@Accessors(chain = true)
public class PrepareForDiscoveryRequest {
    private TransporterHost transporterHost;
    private ProgressListener progressListener;
    private boolean isNew;
    private boolean changeIsPending;

    public PrepareForDiscoveryRequest setNew(boolean isNew) {
        this.isNew = isNew;
        return this;
    }
}
