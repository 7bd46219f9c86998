package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class JobScheduleInfo {
	private String scheduleName;
	private String scheduleType;
	private String keepBackupFor;
	private boolean copyOneLatestOnly;
}
