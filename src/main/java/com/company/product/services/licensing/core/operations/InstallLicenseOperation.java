package com.company.product.services.licensing.core.operations;

import static com.company.product.services.licensing.core.model.LicensingStateHolder.STATE;

import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.call.InstallLicenseRequest;
import com.company.product.services.licensing.core.exception.LicensingServiceException;
import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.licensing.hive.HiveLicensingState;
import com.company.product.services.licensing.license.model.License;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.springframework.stereotype.Service;

/**
 * Installs a licence in the current tenant: the licence is validated (version, multi-tenancy,
 * maintenance end) and checked against the units already given to tenants, stored as the active
 * licence, and the licensing state is reloaded from it. Job compliance is checked again
 * afterwards.
 */
@Service
public class InstallLicenseOperation extends AbstractInstallLicenseOperation {

    /**
     * Installs the licence file of the request, in the background when the request is async.
     */
    public void run(InstallLicenseRequest request) throws LicensingServiceException {
        if (request.isAsync()) {
            taskExecutorService.queue(Lang.get("services.licensing.task.install"), factory -> {
                try {
                    install(request);
                    request.success();
                } catch (Throwable t) {
                    request.failure(t);
                }
            });
        } else {
            install(request);
        }
    }

    public void run(ProductLicense productLicense) throws LicensingServiceException {
        run(productLicense, false, false);
    }

    public void run(ProductLicense productLicense, boolean skipCheckAllocation, boolean allowTrialLicenseReinstall)
            throws LicensingServiceException {
        try {
            licenseService.validate(productLicense);
            synchronized (STATE) {
                HiveLicensingState hiveState = MultitenancyInfoService.isMasterTenant() ? hive.load() : null;
                LicensingState newState = loadStateOperation.loadFromHive(hiveState, productLicense, null);
                if (!skipCheckAllocation && MultitenancyInfoService.isMasterTenant()) {
                    checkAllocations(newState);
                }

                License license = licenseService.install(productLicense, allowTrialLicenseReinstall);
                LicensingState loadedState = loadStateOperation.loadFromHive(hiveState, productLicense, license.getTimeWorked());
                STATE.set(loadedState);
                persistLicenseInfo(loadedState);
            }
            licensingService.runCheckAllLicenseCompliance();
            alerter.eventInfo(EventConstants.SOURCE.LICENSING,
                    new NewLicenseInstalledEvent(MultitenancyInfoService.getTenantIdentifier(), productLicense));
        } catch (LicensingServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    private void install(InstallLicenseRequest request) throws LicensingServiceException {
        File file = request.getLicenseFile();
        try {
            run(licenseService.open(file));
        } catch (LicensingServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        } finally {
            if (request.isRemoveFileWhenDone()) {
                FileUtils.deleteQuietly(file);
            }
        }
    }

    /**
     * The units already given to the tenants must fit the limits of the new licence.
     */
    private void checkAllocations(LicensingState newState) throws Exception {
        for (Map.Entry<String, AllocationInfo> entry : multitenancyInfoService.getTenantAllocationInfo().entrySet()) {
            licensedUnitsManagementService.validateUnits(entry.getKey(),
                    newState.getLicenseUnitLimitValue(),
                    newState.getLicenseUnitLimitType(),
                    newState.getLicenseEc2InstanceUnitLimitValue(),
                    newState.getLicensePhysicalServerUnitLimitValue(),
                    newState.getLicensePhysicalWorkstationUnitLimitValue(),
                    newState.getLicenseOffice365UserUnitLimitValue(),
                    newState.getLicenseOracleDatabaseUnitLimitValue(),
                    newState.getLicenseNasUnitLimitValue(),
                    newState.isWorkloadLicense(),
                    entry.getValue(),
                    newState.getLicenseUnitLimitValueForRtr(),
                    newState.getLicenseNasSubscriptionUnitLimitValue());
        }
    }
}
