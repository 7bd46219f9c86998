/*
 * Builds a TenantLicenseCollectedData snapshot of a tenant's license usage and allocation. On a
 * master tenant with multitenancy mode off, allocation is derived from the licensing service's
 * available resources and current licensing state. In every other case it comes from the tenant's
 * allocated units. Usage always comes from the tenant's resource usage summary, and the totals are
 * derived in doCollect before every value is chained into the result. collect is the non-throwing
 * entry point; doCollect lets exceptions propagate to callers that handle them.
 */
package com.company.product.services.msptenantdata.tenantlicense.core.operation;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.LicensingUtils;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.licensing.allocation.LicensedUnitsManagementService;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.call.ResourceUsageSummaryResponse;
import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.licensing.core.model.LicensingStateHolder;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectResponse;
import com.company.product.services.msptenantdata.tenantlicense.core.call.TenantLicenseCollectedData;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class CollectTenantLicenseDataService {
    @Autowired
    @Qualifier("AlerterMtDataCollect")
    protected Alerter alerter;
    @Autowired
    private LicensedUnitsManagementService licensedUnitsManagementService;
    @Autowired
    private LicensingService licensingService;

    /**
     * Any failure in doCollect, including an unsupported limit mode, becomes a failed response
     * rather than an exception.
     */
    public TenantDataCollectResponse collect(String tid) {
        try {
            return TenantDataCollectResponse.finish(doCollect(tid));
        } catch (Throwable t) {
            return TenantDataCollectResponse.failedWithException(t);
        }
    }

    /**
     * tid keys both the allocation lookup (outside the master branch) and the usage summary, so
     * both sides describe the same tenant.
     */
    public TenantLicenseCollectedData doCollect(String tid) {
        TenantLicenseCollectedData collectedData = new TenantLicenseCollectedData();
        LicensingConstants.LIMIT_MODE licensingMode = licensingService.getLicensingMode();
        AllocationInfo allocationInfo;
        // These stay null, meaning unknown, unless the master branch finds a licensing state. Null
        // is stored as is; it is not read as false.
        Boolean unlimitedMicrosoft365Users = null, unlimitedNasSizeSubscription = null;
        // Only a master tenant with multitenancy mode off reads the installation's own available
        // resources. Every other tenant reads units allocated to it.
        if (!MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant()) {
            ResourceUsageSummaryResponse response = licensingService.getAvailableResource();
            allocationInfo = convertAvailableResourceToAllocationInfo(response, licensingMode);
            LicensingState licensingState = LicensingStateHolder.STATE.get();
            // If no licensing state is available, both unlimited flags stay null.
            if (licensingState != null) {
                // Unlimited means the state carries no Office 365 unit limit value at all.
                unlimitedMicrosoft365Users = licensingState.getLicenseOffice365UserUnitLimitValue() == null;
                // A non-workload license gives false here, not null. Only a workload license with
                // no NAS subscription limit counts as unlimited.
                unlimitedNasSizeSubscription =
                        licensingState.isWorkloadLicense() && licensingState.getLicenseNasSubscriptionUnitLimitValue() == null;
            }
        } else {
            allocationInfo = licensedUnitsManagementService.getAllocatedUnits(tid);
        }

        ResourceUsageSummaryResponse usageInfo = licensingService.getResourceUsageSummary(tid);
        int usedVms = usageInfo.getVms();
        int usedEC2Instances = usageInfo.getEc2Instances();
        int usedPhysicalServers = usageInfo.getPhysicalServers();
        // Physical workstations are converted to workload units before summing, so the stored
        // usedPhysicalWorkstations holds workload units, not a raw count.
        int usedPhysicalWorkstations = LicensingUtils.convertPhysicalWorkstationsToWorkloads(usageInfo.getPhysicalWorkstations());
        int usedOracleDatabases = usageInfo.getOracleDatabases();
        // Example: 10 VMs, 2 EC2 instances, 3 physical servers, 1 Oracle database and 4
        // workstation workloads, plus N NAS workloads from calculateUsedNasWorkloads, gives 20 +
        // N. intValue drops any fractional part of the NAS figure.
        int totalUsedWorkloads = usedVms + usedEC2Instances + usedPhysicalServers + usedOracleDatabases + usedPhysicalWorkstations +
                LicensingUtils.calculateUsedNasWorkloads(usageInfo.getTotalNasSize(), usageInfo.getNasSizeSubscriptionLimit(), true).intValue();
        // A missing subscription amount counts as 0, so the sum below never unboxes null.
        Long allocatedTotalNasSizeSubscription = Optional.ofNullable(allocationInfo.getAllocatedTotalNasSizeSubscription()).orElse(0L);
        // The stored total includes the subscription part. Example: 100 allocated plus 50
        // subscription is stored as 150, with 50 also stored separately.
        Long allocatedTotalNasSize = Optional.ofNullable(allocationInfo.getAllocatedTotalNasSize()).orElse(0L) +
                allocatedTotalNasSizeSubscription;

        collectedData
                .setUsedWorkloads(totalUsedWorkloads)
                .setUsedMicrosoft365Users(usageInfo.getOffice365Users())
                .setUsedSockets(usageInfo.getSockets())
                .setUsedVms(usedVms)
                .setUsedEC2Instances(usedEC2Instances)
                .setUsedPhysicalServers(usedPhysicalServers)
                .setUsedPhysicalWorkstations(usedPhysicalWorkstations)

                .setUsedOracleDatabases(usedOracleDatabases)
                .setUsedTotalNasSize(usageInfo.getTotalNasSize())
                .setUsedSocketsForRtr(usageInfo.getSocketsForRtr())
                .setUsedVmsForRtr(usageInfo.getVmsForRtr())

                .setAllocatedWorkloads(allocationInfo.getAllocatedWorkloads())
                .setAllocatedMicrosoft365Users(allocationInfo.getAllocatedOffice365Users())
                .setAllocated(allocationInfo.getAllocated())
                .setAllocatedProtectedVms(allocationInfo.getAllocatedProtectedVms())
                .setAllocatedEc2Instances(allocationInfo.getAllocatedEc2Instances())
                .setAllocatedPhysicalServers(allocationInfo.getAllocatedPhysicalServers())
                .setAllocatedPhysicalWorkstations(allocationInfo.getAllocatedPhysicalWorkstations())
                .setAllocatedOracleDatabases(allocationInfo.getAllocatedOracleDatabases())
                .setAllocatedTotalNasSize(allocatedTotalNasSize)
                .setAllocatedTotalNasSizeSubscription(allocatedTotalNasSizeSubscription)
                .setAllocatedWorkloadsForRtr(allocationInfo.getAllocatedWorkloadsForRtr())
                .setAllocatedProtectedVmsForRtr(allocationInfo.getAllocatedProtectedVmsForRtr())

                .setUnlimitedMicrosoft365Users(unlimitedMicrosoft365Users)
                .setUnlimitedNasSizeSubscription(unlimitedNasSizeSubscription)
                .setLicenseType(licensingService.getLicenseType())
                .setLimitMode(licensingMode);

        return collectedData;
    }

    /**
     * Maps the available-resource summary onto AllocationInfo. Only SOCKET and VM limit modes are
     * handled, and the mode decides whether sockets or VMs fill the generic allocated counts. Any
     * other mode throws FeatureNotSupportedException, which collect turns into a failed response.
     * A null mode throws NullPointerException at the switch.
     */
    private AllocationInfo convertAvailableResourceToAllocationInfo(ResourceUsageSummaryResponse response, LicensingConstants.LIMIT_MODE type) {
        int allocated = 0, allocatedForRtr = 0, allocatedEc2Instances = 0, allocatedPhysicalServers = 0,
                allocatedPhysicalWorkstations = 0, allocatedOffice365Users = 0, allocatedOracleDatabases = 0;
        long allocatedTotalNasSize = 0L, allocatedTotalNasSizeSubscription = 0L;

        switch (type) {
            case SOCKET:
                allocatedForRtr = response.getSocketsForRtr();
                allocated = response.getSockets();
                break;
            case VM:
                allocatedForRtr = response.getVmsForRtr();
                allocated = response.getVms();
                break;
            default:
                throw new FeatureNotSupportedException();
        }
        // These counts are copied whatever the limit mode.
        allocatedEc2Instances = response.getEc2Instances();
        allocatedPhysicalServers = response.getPhysicalServers();
        allocatedPhysicalWorkstations = response.getPhysicalWorkstations();
        allocatedOffice365Users = response.getOffice365Users();
        allocatedOracleDatabases = response.getOracleDatabases();
        allocatedTotalNasSize = response.getTotalNasSize();
        allocatedTotalNasSizeSubscription = response.getTotalNasSizeSubscription();

        // Arguments are positional, so their order must track AllocationInfo's constructor. The
        // two literal 0 values are fixed on this path and do not depend on the response.
        return new AllocationInfo(allocated, 0, allocatedEc2Instances, allocatedPhysicalServers, allocatedPhysicalWorkstations,
                allocatedOffice365Users, allocatedOracleDatabases, allocatedTotalNasSize, allocatedForRtr, 0,
                allocatedTotalNasSizeSubscription);
    }
}
