/*
 * Shared base for licensing operations: it holds the injected licensing, alerting, tenant and job
 * services that subclasses use, plus three helpers. awaitTenantDatabase touches the current
 * tenant's database before a state lock is taken. persistState saves a LicensingState through the
 * status service and, on the master tenant with an installed license, also into the hive.
 * updateJobUsage passes supported jobs to the integration for their getHvType() value.
 */
package com.company.product.services.licensing.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.allocation.LicensedUnitsManagementService;
import com.company.product.services.licensing.core.exception.UpdateUsageStateInfoException;
import com.company.product.services.licensing.core.integration.LicensingIntegration;
import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.licensing.hive.SystemDataHive;
import com.company.product.services.licensing.jobStatus.LicensingJobStatusService;
import com.company.product.services.licensing.license.LicenseService;
import com.company.product.services.licensing.status.LicensingStatusService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Abstract class for services which extends licensing service to make different pieces
 * of functionality more abstract. This class contains common members shared with other
 * operation classes.
 */
public abstract class AbstractLicensingOperation {

	@Autowired
	@Qualifier("AlerterLicensing")
	protected Alerter alerter;

	@Autowired
	protected LicensedUnitsManagementService licensedUnitsManagementService;

	@Autowired
	protected GenericResolver gr;

	@Autowired
	protected LicensingJobStatusService licensingJobStatusService;

	@Autowired
	protected BrandingResolver brandingResolver;

	@Autowired
	protected IntegrationLocatorService integrationLocatorService;

	@Autowired
	protected LicensingStatusService licensingStatusService;

	@Autowired
	protected SystemDataHive hive;

	@Autowired
	protected MultitenancyInfoService multitenancyInfoService;

	@Autowired
	protected TaskExecutorService taskExecutorService;

	@Autowired
	protected LicenseService licenseService;

	@Autowired
	protected TenantDatabaseProbe tenantDatabaseProbe;

	/**
	 * The probe runs only when the calling thread does not already hold stateLock, so it happens
	 * before the lock is taken and not while other threads wait on it; any RuntimeException from
	 * the probe reaches the caller.
	 */
	protected void awaitTenantDatabase(Object stateLock) {
		if (!Thread.holdsLock(stateLock)) {
			tenantDatabaseProbe.touchCurrentTenantDatabase();
		}
	}

	protected void persistState(LicensingState ls) {
		// Any Throwable, including one from saveState, is reported to the alerter and swallowed,
		// so callers never see a persistence failure, and a failed saveState also skips the hive
		// save.
		try {
			licensingStatusService.saveState(ls);

			// if there is license installed and on the master tenant then save into the hive

			if (ls.hasLicenseInstalled() && MultitenancyInfoService.isMasterTenant()) {
				hive.save(ls);
			}
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	/**
	 * Updates usage info for job(s)
	 *
	 * @param jobs jobs
	 * @throws UpdateUsageStateInfoException thrown when error occurs
	 */
	protected void updateJobUsage(List<Job> jobs) throws UpdateUsageStateInfoException {
		try {
			for (Job job : jobs) {
				// Jobs of any other type are skipped without error.
				if (job.getType() == Job.TYPE.REPLICATION
						|| job.getType() == Job.TYPE.BACKUP
						|| job.getType() == Job.TYPE.FILE_LEVEL
						|| job.getType() == Job.TYPE.REAL_TIME_REPLICATION) {

					LicensingIntegration integration = integrationLocatorService
							.getIntegrations(LicensingIntegration.class).get(job.getHvType());
					integration.addJobState(job);
				}
			}
		} catch (Throwable t) {
			// The first failing job ends the loop, so later jobs in the list are not passed on;
			// Errors are wrapped as well.
			throw new UpdateUsageStateInfoException(t);
		}
	}

	/**
	 * Last expiry day count announced by a subclass; it starts at CommonConstants.NO_DATA and is
	 * kept per component instance, not per tenant.
	 */
	@Getter
	@Setter
	private int notifiedExpiresDays = CommonConstants.NO_DATA;
}
