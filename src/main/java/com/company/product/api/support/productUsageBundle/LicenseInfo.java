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
	private int noOfWorkload;
	private int noOfSocket;
	private int noOfWorkloadForRtr;
	private int noOfSocketForRtr;
	private int noOfEc2Instance;
	private int noOfPhysicalServer;
	private int noOfPhysicalWorkstation;
	private int noOfOffice365User;
	private int noOfOracleDatabase;
	/** GiB. */
	private long fileShareSize;
	/** GiB. */
	private long fileShareSizeSubscription;
	private int noOfAssignedSocket;
	private int noOfAssignedec2Instance;
	private int noOfAssignedOffice365User;
	private int noOfAssignedOracleDatabase;
	private int noOfAssignedPhysicalServer;
	private int noOfAssignedPhysicalWorkstation;
	private int noOfAssignedWorkload;
	/** GiB. */
	private long assignedFileShareSize;
	private int noOfAssignedSocketForRtr;
	private int noOfAssignedWorkloadForRtr;
	/** GiB. */
	private long assignedFileShareSizeSubscription;
}
