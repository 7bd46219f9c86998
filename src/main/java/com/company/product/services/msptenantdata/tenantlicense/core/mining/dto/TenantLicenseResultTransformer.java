/*
 * Builds one TenantLicenseBasicInfoDto from each positional query row for Hibernate. Tenant
 * columns 0 to 5 are always mapped. License columns are copied only when column 6, the tenant
 * license id, is non-null and both the license type (27) and the limit mode (25) are present;
 * otherwise the row is flagged invalid. For remote tenants, the connection state comes from the
 * injected MultitenancyInfoService, and transformList returns the built list unchanged.
 */
package com.company.product.services.msptenantdata.tenantlicense.core.mining.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.msptenantdata.tenantlicense.dto.TenantLicenseBasicInfoDto;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.TransformDataUtils;

import java.util.List;

import org.hibernate.transform.ResultTransformer;
import org.joda.time.DateTime;

public class TenantLicenseResultTransformer implements ResultTransformer {

	protected MultitenancyInfoService multitenancyInfoService;

	public TenantLicenseResultTransformer(MultitenancyInfoService multitenancyInfoService) {
		this.multitenancyInfoService = multitenancyInfoService;
	}

	@Override
	public Object transformTuple(Object[] result, String[] fields) {
		TenantLicenseBasicInfoDto instance = new TenantLicenseBasicInfoDto();
		String tid = (String) result[1];
		// A null column counts as not enabled, so the DTO is marked disabled.
		boolean enabled = result[4] != null ? TransformDataUtils.convertToBooleanValue(result[4]) : false;
		// Column 3 must be a non-null Integer holding the ordinal of a TENANT_CONNECT_TYPE
		// constant, so reordering that enum changes which type a row maps to.
		ApiConstants.TENANT_CONNECT_TYPE tenantType = ApiConstants.TENANT_CONNECT_TYPE.values()[((Integer) result[3]).intValue()];
		// Column 5 is a Stateful.STATE ordinal; only INACCESSIBLE sets the flag, and null means
		// accessible.
		Boolean isInaccessible = result[5] != null
				? Stateful.STATE.values()[((Integer) result[5]).intValue()].equals(Stateful.STATE.INACCESSIBLE) : false;
		// Non-remote tenants count as connected without a service call; remote ones are connected
		// only if the service reports them so.
		boolean connected = !MultitenancyInfoService.isRemoteTenant(tid)
				|| multitenancyInfoService.isRemoteTenantConnected(tid);
		instance.setId(TransformDataUtils.convertToLongValue(result[0]))
				.setTenantUuid((String) result[1])
				.setTenantName((String) result[2])
				.setDisabled(!enabled)
				.setInaccessible(isInaccessible)
				.setConnected(connected)
				.setType(tenantType);
		// For example, column 6 = 42 with column 27 null gives invalid = true, and no license
		// fields are set.
		boolean invalid = result[6] != null && invalid(result[27], result[25]);
		instance.setInvalid(invalid);
		// License fields stay unset both when there is no license row and when the row is invalid.
		if (result[6] != null && !invalid) {
			// Both columns are parsed through toString, so any numeric type works; each value is
			// an ordinal into its enum.
			LicensingConstants.LIMIT_MODE licensingLimitMode = LicensingConstants.LIMIT_MODE.values()[Integer.parseInt(result[25].toString())];
			boolean isTrial = LicensingConstants.TYPE.values()[Integer.parseInt(result[27].toString())].equals(LicensingConstants.TYPE.TRIAL);
			// Adds columns 8 and 28, so 10 + 5 gives 15 allocated workloads, while column 28 alone
			// is also stored as allocatedWorkloadsForRtr.
			int totalAllocatedWorkloads = TransformDataUtils.convertToIntValue(result[8])
					+ TransformDataUtils.convertToIntValue(result[28]);
			DateTime lastDataUpdatedTime = TransformDataUtils.convertToDateTimeValue(result[26]);
			// The duration is the current time minus column 26, in milliseconds; without an update
			// time the field is left unset.
			if (lastDataUpdatedTime != null) {
				instance.setDurationSinceLastDataCollection(
						DatetimeUtils.getCurrentDatetime().getMillis() - lastDataUpdatedTime.getMillis());
			}

			instance.setTenantLicenseId(TransformDataUtils.convertToLongValue(result[6]))
					.setUsedWorkloads(TransformDataUtils.convertToIntegerValue(result[7]))
					.setUsedM365Users(TransformDataUtils.convertToIntegerValue(result[9]))
					.setUsedSockets(TransformDataUtils.convertToIntegerValue(result[11]))
					.setUsedVms(TransformDataUtils.convertToIntegerValue(result[12]))
					.setUsedEc2Instances(TransformDataUtils.convertToIntegerValue(result[13]))
					.setUsedPhysicalServers(TransformDataUtils.convertToIntegerValue(result[14]))
					.setUsedPhysicalWorkstations(TransformDataUtils.convertToIntegerValue(result[15]))
					.setUsedOracleDatabases(TransformDataUtils.convertToIntegerValue(result[16]))
					.setUsedTotalNasSize(TransformDataUtils.convertToLongValue(result[17]))
					.setUsedSocketsForRtr(TransformDataUtils.convertToIntegerValue(result[30]))
					.setUsedVmsForRtr(TransformDataUtils.convertToIntegerValue(result[31]))
					.setAllocatedWorkloads(totalAllocatedWorkloads)
					.setAllocatedM365Users(TransformDataUtils.convertToIntegerValue(result[10]))
					.setAllocated(TransformDataUtils.convertToIntegerValue(result[18]))
					.setAllocatedProtectedVms(TransformDataUtils.convertToIntegerValue(result[19]))
					.setAllocatedEc2Instances(TransformDataUtils.convertToIntegerValue(result[20]))
					.setAllocatedPhysicalServers(TransformDataUtils.convertToIntegerValue(result[21]))
					.setAllocatedPhysicalWorkstations(TransformDataUtils.convertToIntegerValue(result[22]))
					.setAllocatedOracleDatabases(TransformDataUtils.convertToIntegerValue(result[23]))
					.setAllocatedTotalNasSize(TransformDataUtils.convertToLongValue(result[24]))
					.setAllocatedTotalNasSizeSubscription(TransformDataUtils.convertToLongValue(result[32]))
					.setAllocatedWorkloadsForRtr(TransformDataUtils.convertToIntegerValue(result[28]))
					.setAllocatedProtectedVmsForRtr(TransformDataUtils.convertToIntegerValue(result[29]))
					.setUnlimitedM365Users(TransformDataUtils.convertToBooleanValue(result[33]))
					.setUnlimitedNasSizeSubscription(TransformDataUtils.convertToBooleanValue(result[34]))
					.setLicensingLimitMode(licensingLimitMode)
					.setUpdatedTime(TransformDataUtils.convertToDateTimeValue(result[26]))
					.setTrialLicense(isTrial);
		}

		return instance;
	}

	/**
	 * True when either license column is null; it is called only once a license id is known to
	 * exist.
	 */
	private boolean invalid(Object licenseType, Object licensingLimitMode) {
		return licenseType == null || licensingLimitMode == null;
	}

	/**
	 * Rows were already converted one at a time, so the list is returned as is.
	 */
	@Override
	public List transformList(List collection) {
		return collection;
	}

}
