package com.company.product.api.support.productUsageBundle;

import com.company.product.services.security.role.core.model.Role.TENANT_TYPE;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class GeneralInfo {
	private TENANT_TYPE tenantType;
	private int noOfJobRunsLeftOut;
	private DateTime registrationDate;
	private int noOfErrorRowsLeftOut;
}
