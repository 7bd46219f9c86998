package com.company.product.api.plugin.features.transporter.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CapabilityInfo {
	private String os;
	private boolean vmwarevSphereSupport;
	private boolean vmwarevSpherePre55Support;
	private boolean msHypervSupport;
	private boolean nutanixSupport;
	private boolean awsEc2Support;
	private boolean repositoryManagementSupport;
	private boolean cifsShareSupport;
	private boolean nfsShareSupport;
	private boolean repositoryEncryptionSupport;
	private boolean awsS3Support;
	private boolean azureBlobSupport;
	private boolean hpeStoreOnceCatalystSupport;
	private boolean windowsGuestsRecoverySupport;
	private boolean linuxGuestsRecoverySupport;
	private boolean aixGuestsRecoverySupport;
	private boolean flashVmBootSupport;
	private boolean saaSRepositorySupport;
	private boolean olrSupport;
	private boolean directConnectSupport;
	private boolean executeCommandSupport;
	private boolean tapeManagementSupport;
	private boolean supportsBottleneckDetection;
}
