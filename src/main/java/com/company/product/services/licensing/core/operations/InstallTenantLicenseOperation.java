/*
 * Installs a license for one tenant and rebuilds the cached licensing state. The license is
 * derived from the master tenant's licensing state and an allocation. The public entry points run
 * the work through RunAsClosure.runAsSystem for the given tenant id and wrap any Throwable in
 * LicensingServiceException. Building the request, calling the license service and swapping the
 * state in LicensingStateHolder.STATE all happen while holding that object's monitor, so they do
 * not interleave with one another. Install is followed by a reload, and the reload can then run a
 * job compliance check.
 */
package com.company.product.services.licensing.core.operations;

import com.company.product.api.licensing.LicensingUtils;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.exception.LicensingServiceException;
import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.licensing.core.model.LicensingStateHolder;
import com.company.product.services.licensing.hive.HiveLicensingState;
import com.company.product.services.licensing.license.call.UpdateChildTenantLicenseRequest;
import com.company.product.services.licensing.license.exceptions.LicenseServiceException;
import com.company.product.services.licensing.license.model.License;
import com.company.product.services.licensing.status.model.LicensingStatus;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.utils.Utils;

import org.springframework.stereotype.Component;

@Component
public class InstallTenantLicenseOperation extends AbstractInstallLicenseOperation {

	/**
	 * Install and reload run in one closure, so a failed install skips the reload. The reload here
	 * always asks for the compliance check.
	 */
	public void run(final String tid, final AllocationInfo allocationInfo) throws LicensingServiceException {

		try {
			new RunAsClosure() {
				public <T> T execute() throws Exception {
					installTenantLicense(tid, allocationInfo);
					reloadTenantState(true);
					return null;
				}
			}.runAsSystem(tid);

		} catch (Throwable t) {
			throw new LicensingServiceException(t);
		}
	}


	/**
	 * Only refreshes state for the tenant context, without installing anything. runLicenseCheck is
	 * passed through unchanged.
	 */
	public void reloadTenantState(final String tid, final boolean runLicenseCheck) throws LicensingServiceException {

		try {
			new RunAsClosure() {
				public <T> T execute() throws Exception {
					reloadTenantState(runLicenseCheck);
					return null;
				}
			}.runAsSystem(tid);

		} catch (Throwable t) {
			throw new LicensingServiceException(t);
		}
	}

	/**
	 * Builds the same request as the install path but calls createChildTenantLicense and returns
	 * its result. Cached state is not reloaded.
	 */
	public ProductLicense createTenantProductLicense(String tid, AllocationInfo allocationInfo) throws LicensingServiceException {

		try {
			synchronized (LicensingStateHolder.STATE) {
				return licenseService.createChildTenantLicense(createTenantLicenseRequest(tid, allocationInfo));
			}

		} catch (Throwable t) {
			throw new LicensingServiceException(t);
		}
	}


	private void installTenantLicense(String tid, AllocationInfo allocationInfo) throws Exception {

		// The active license is read under the same lock as the update, so the log line reports
		// the license set by this call rather than one from another install.
		synchronized (LicensingStateHolder.STATE) {
			try {
				licenseService.updateChildTenantLicense(createTenantLicenseRequest(tid, allocationInfo));
				ProductLicense activeLicense = licenseService.getActiveProductLicense();
				alerter.l7info("services.licensing.installed.tenant", activeLicense.toString());

			} catch (LicenseServiceException e) {
				// Only LicenseServiceException is wrapped here; other exceptions reach the catch
				// in run unchanged.
				throw new LicensingServiceException(e);
			}
		}
	}

	/**
	 * Fails with a localized message when no master state is loaded, since master license and
	 * properties go into every request.
	 */
	private UpdateChildTenantLicenseRequest createTenantLicenseRequest(String tid, AllocationInfo allocationInfo) throws LicensingServiceException {

		LicensingState masterState = LicensingStateHolder.STATE.getMaster();

		if (masterState == null) {
			throw new LicensingServiceException(Lang.get("services.licensing.installing.tenant.no.master"));
		}

		alerter.l7info("services.licensing.installing.tenant",
				allocationInfo.getAllocated(), masterState.getLicenseUnitLimitType(),
				allocationInfo.getAllocatedEc2Instances(), allocationInfo.getAllocatedPhysicalServers(),
				allocationInfo.getAllocatedPhysicalWorkstations(), allocationInfo.getAllocatedOffice365Users(), allocationInfo.getAllocatedOracleDatabases(),
				allocationInfo.getAllocatedTotalNasSize(),allocationInfo.getAllocatedForRtr());

		Integer allocatedEc2 = allocationInfo.getAllocatedEc2Instances();
		Integer allocatedPhysicalServer = allocationInfo.getAllocatedPhysicalServers();
		Integer allocatedPhysicalWorkstation = allocationInfo.getAllocatedPhysicalWorkstations();
		Integer allocatedOffice365User = allocationInfo.getAllocatedOffice365Users();
		Integer allocatedOracleDatabase = allocationInfo.getAllocatedOracleDatabases();
		Integer allocatedWorkload = allocationInfo.getAllocated();
		Long allocatedNasSize = allocationInfo.getAllocatedTotalNasSize();
		Integer allocatedWorkloadForRtr = allocationInfo.getAllocatedForRtr();
		Long allocatedNasSizeSubscription = allocationInfo.getAllocatedTotalNasSizeSubscription();

		// Under a workload license, typed units collapse into one shared count. For example, EC2
		// 2, servers 3, workloads 5 and Oracle 1 sum to 11, then converted workstations and NAS
		// are added. The typed counts are zeroed so those units are not sent twice. Office 365,
		// RTR and subscription NAS values pass through untouched.
		if (masterState.isWorkloadLicense()) {

			allocatedWorkload = Utils.sum(allocatedEc2, allocatedPhysicalServer, allocatedWorkload, allocatedOracleDatabase);
			allocatedWorkload += LicensingUtils.convertPhysicalWorkstationsToWorkloads(allocatedPhysicalWorkstation);
			allocatedWorkload += LicensingUtils.convertNasToWorkloads(allocatedNasSize, false);

			allocatedEc2 = 0;
			allocatedPhysicalServer = 0;
			allocatedPhysicalWorkstation = 0;
			allocatedOracleDatabase = 0;
			allocatedNasSize = 0L;
		}

		// The tenant record supplies only the owner name on the request.
		TenantInfo tenantInfo = multitenancyInfoService.getTenantInfo(tid);


		return new UpdateChildTenantLicenseRequest()
				.setMasterLicense(masterState.getLicense())
				.setMasterProps(masterState.getActiveProperties())
				.setUnitsShared(allocatedWorkload)
				.setUnitsEc2Instance(allocatedEc2)
				.setUnitsPhysicalServer(allocatedPhysicalServer)
				.setUnitsPhysicalWorkstation(allocatedPhysicalWorkstation)
				.setUnitsOffice365User(allocatedOffice365User)
				.setUnitsOracleDatabase(allocatedOracleDatabase)
				.setUnitsNasSize(allocatedNasSize)
				.setUnitsNasSizeSubscription(allocatedNasSizeSubscription)
				.setProtectedVms(allocationInfo.getAllocatedProtectedVms())
				.setProtectedVmsForRtr(allocationInfo.getAllocatedProtectedVmsForRtr())
				.setOwnerName(tenantInfo.getName())
				.setUnitsSharedForRtr(allocatedWorkloadForRtr);
	}


	/**
	 * License and status are fetched before taking the lock. A failure is logged and leaves that
	 * value null, so the state is still rebuilt from whatever was read.
	 */
	private void reloadTenantState(final boolean runLicenseCheck) throws Exception {

		ProductLicense productLicense = null;
		License license = null;
		LicensingStatus status = null;

		try {
			productLicense = licenseService.getActiveProductLicense();
			license = licenseService.getActiveLicense();

		} catch (Throwable t) {
			alerter.error(t);
		}

		try {
			status = licensingStatusService.getStatus();

		} catch (Throwable t) {
			alerter.error(t);
		}

		synchronized (LicensingStateHolder.STATE) {

			LicensingState loadedState;

			// The master prefers the live status and falls back to the hive snapshot plus time
			// worked when status is null. The hive is loaded either way because its restore
			// counter is always copied onto the new state.
			if (MultitenancyInfoService.isMasterTenant()) {
				HiveLicensingState hiveState = hive.load();
				Long timeWorked = ((license == null) ? null : license.getTimeWorked());
				loadedState = (status != null)
						? loadStateOperation.loadFromState(status, productLicense, null)
						: loadStateOperation.loadFromHive(hiveState, productLicense, timeWorked);

				loadedState.updateRestoreCounter(hiveState.getRestoreCounter());

			} else {
				// A non-master tenant gets the master's state only in multitenancy mode; otherwise
				// null is passed. Status may also be null here.
				LicensingState masterTenantState = null;
				if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
					masterTenantState = LicensingStateHolder.STATE.getMaster();
				}

				loadedState = loadStateOperation.loadFromState(status, productLicense, masterTenantState);
			}

			// update the state
			LicensingStateHolder.STATE.set(loadedState);

			// save state to licensing state cache
			persistLicenseInfo(loadedState);
		}

		// The compliance check runs after the lock is released, against the state just stored.
		if (runLicenseCheck) {
			licensingService.checkAllJobsLicenseCompliance();
		}
	}
}
