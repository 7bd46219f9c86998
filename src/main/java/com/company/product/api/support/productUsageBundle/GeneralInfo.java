package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class GeneralInfo {
	private String tenantType;
	private int noOfJobRunsLeftOut;
	private DateTime registrationDate;
	private int noOfErrorRowsLeftOut;
	private DateTime bundleDate;
	private String productVersion;
	private String productLanguage;
	private int noOfLocalTenants;
	private int noOfRemoteTenants;
	private boolean mspAdded;
	private String platform;
	private String osName;
	private String osVersion;
	private String osLanguage;
}
