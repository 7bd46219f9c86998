package com.company.product.api.services.configuration.dto;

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
public class TransporterInfoDto {

    /**
     * The name of the transporter's type.
     */
    private String type;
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
    private boolean azureBlobSupport;
    private boolean directConnectSupport;
    private boolean allowRepositoryManagementCapability;
    private boolean allowVmwarevSphereCapability;
    private boolean tapeManagementSupport;
    private boolean supportsBottleneckDetection;
}
