package com.company.product.services.msptenantdata.tenantlicense.facade;

import com.company.product.api.services.licensing.LicensingManagementException;
import com.company.product.api.services.msptenantdata.tenantlicense.TenantLicenseManagement;
import com.company.product.api.services.msptenantdata.tenantlicense.call.CollectTenantLicenseDataResponse;
import com.company.product.api.services.msptenantdata.tenantlicense.call.TenantLicenseInfo;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.msptenantdata.tenantlicense.core.call.TenantLicenseCollectedData;
import com.company.product.services.msptenantdata.tenantlicense.core.operation.CollectTenantLicenseDataService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Remote facade for the license data an MSP collects from its remote tenants: the tenant answers
 * with the license usage and allocation of its own installation.
 */
@Service
@RemotingApiAction(TenantLicenseManagement.class)
public class TenantLicenseFacade implements TenantLicenseManagement {

    @Autowired
    private CollectTenantLicenseDataService collectTenantLicenseDataService;

    /**
     * Collects for the whole installation: no tenant id is given, so the usage counts every tenant
     * of the master and the allocation is the installation's available license. Every failure,
     * including Errors, is rethrown as LicensingManagementException, and the MSP records the
     * collection as failed.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured({"PERMISSION_MANAGE_TENANTS", "PERMISSION_VIEW_TENANTS"})
    public CollectTenantLicenseDataResponse collectTenantLicenseData() throws LicensingManagementException {
        try {
            TenantLicenseCollectedData collected = collectTenantLicenseDataService.doCollect(null);
            CollectTenantLicenseDataResponse response = new CollectTenantLicenseDataResponse();
            response.setTenantLicenseInfo(toTenantLicenseInfo(collected));
            return response;
        } catch (Throwable t) {
            throw new LicensingManagementException(t);
        }
    }

    /**
     * Field names differ between the two types (Microsoft365 vs Office365 for the allocation), and
     * the MSP maps them back the same way.
     */
    private static TenantLicenseInfo toTenantLicenseInfo(TenantLicenseCollectedData data) {
        TenantLicenseInfo info = new TenantLicenseInfo();
        info.setUsedWorkloads(data.getUsedWorkloads());
        info.setUsedMicrosoft365Users(data.getUsedMicrosoft365Users());
        info.setUsedSockets(data.getUsedSockets());
        info.setUsedVms(data.getUsedVms());
        info.setUsedEC2Instances(data.getUsedEC2Instances());
        info.setUsedPhysicalServers(data.getUsedPhysicalServers());
        info.setUsedPhysicalWorkstations(data.getUsedPhysicalWorkstations());
        info.setUsedOracleDatabases(data.getUsedOracleDatabases());
        info.setUsedTotalNasSize(data.getUsedTotalNasSize());
        info.setUsedVmsForRtr(data.getUsedVmsForRtr());
        info.setUsedSocketsForRtr(data.getUsedSocketsForRtr());

        info.setAllocatedWorkloads(data.getAllocatedWorkloads());
        info.setAllocatedOffice365Users(data.getAllocatedMicrosoft365Users());
        info.setAllocated(data.getAllocated());
        info.setAllocatedProtectedVms(data.getAllocatedProtectedVms());
        info.setAllocatedEc2Instances(data.getAllocatedEc2Instances());
        info.setAllocatedPhysicalServers(data.getAllocatedPhysicalServers());
        info.setAllocatedPhysicalWorkstations(data.getAllocatedPhysicalWorkstations());
        info.setAllocatedOracleDatabases(data.getAllocatedOracleDatabases());
        info.setAllocatedMonitoring(data.getAllocatedMonitoring());
        info.setAllocatedTotalNasSize(data.getAllocatedTotalNasSize());
        info.setAllocatedTotalNasSizeSubscription(data.getAllocatedTotalNasSizeSubscription());
        info.setAllocatedWorkloadsForRtr(data.getAllocatedWorkloadsForRtr());
        info.setAllocatedProtectedVmsForRtr(data.getAllocatedProtectedVmsForRtr());

        info.setUnlimitedMicrosoft365Users(data.getUnlimitedMicrosoft365Users());
        info.setUnlimitedNasSizeSubscription(data.getUnlimitedNasSizeSubscription());
        info.setLimitMode(data.getLimitMode());
        info.setLicenseType(data.getLicenseType());
        return info;
    }
}
