package com.company.product.services.transporter.core.integration.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Installs the current transporter version over an outdated (or, with repair, a broken) one.
 */
@Setter
@Getter
@Accessors(chain = true)
public class UpgradeTransporterRequest {
    private TransporterHost transporterHost;
    private TransporterHost proxyTransporterHost;
    private ProgressListener progressListener;
    private DiscoverTransporterRequest.UPGRADE_MODE upgradeMode;
    private boolean repair;
}
