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
}
