package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ProductDeploymentInfo {
	private LicenseInfo licenseInfo;
	private String deploymentUuid;
	private String description;
	private String version;
	private String build;
}
