package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class LicenseInfo {
	private String type;
	private String uuid;
	private boolean workloadLicense;
	private boolean maintenanceActive;
	private DateTime licenseExpirationDate;
}
