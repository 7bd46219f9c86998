package com.company.product.services.util.configuration.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One transporter as the product configuration reports it: its type and, when its runtime info is
 * valid, what it supports.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TransporterInfoResponse {

    private TransporterHost.TYPE type;
    private boolean valid;
    private boolean vmwarevSphereSupport;
    private boolean vmwarevSpherePre55Support;
    private boolean awsEc2Support;
    private boolean msHypervSupport;
    private boolean nutanixSupport;
    private boolean repositoryManagementSupport;
    private boolean repositoryEncryptionSupport;
    private boolean cifsShareSupport;
    private boolean nfsShareSupport;
    private boolean awsS3Support;
    private boolean hpeStoreOnceCatalystSupport;
    private boolean flashVmBootSupport;
    private boolean linuxGuestsRecoverySupport;
    private boolean aixGuestsRecoverySupport;
    private boolean windowsGuestsRecoverySupport;
    private boolean saaSRepositorySupport;
    private boolean olrSupport;
    private boolean azureBlobupport;
    private boolean directConnectSupport;
    private boolean allowRepositoryManagementCapability;
    private boolean allowVmwarevSphereCapability;
    private boolean tapeManagementSupport;
    private boolean supportsBottleneckDetection;
}
