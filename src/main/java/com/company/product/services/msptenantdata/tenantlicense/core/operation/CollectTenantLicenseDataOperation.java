/*
 * Collects and stores one tenant's license usage and allocation figures, for the shared
 * tenant-data collection flow. A local tenant is collected in-process by
 * CollectTenantLicenseDataService. A remote tenant's figures come from MspPreLoadService, which
 * fetches the TenantLicenseManagement "collectTenantLicenseData" result and maps it through the
 * static converter. Saving in both cases goes to SaveCollectedTenantLicenseService. The two
 * collect methods never throw: any Throwable becomes a failed TenantDataCollectResponse. save
 * returns whatever the save service produces.
 */
package com.company.product.services.msptenantdata.tenantlicense.core.operation;

import com.company.product.api.services.msptenantdata.tenantlicense.TenantLicenseManagement;
import com.company.product.api.services.msptenantdata.tenantlicense.call.CollectTenantLicenseDataResponse;
import com.company.product.api.services.msptenantdata.tenantlicense.call.TenantLicenseInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.msp.msp.core.MspPreLoadService;
import com.company.product.services.msptenantdata.core.integration.CollectTenantDataOperationIntegration;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectResponse;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveResponse;
import com.company.product.services.msptenantdata.tenantlicense.core.call.TenantLicenseCollectedData;

import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every lookup of this bean a new instance. The instance holds no state of
 * its own beyond the injected collaborators.
 */
@Component(CollectTenantLicenseDataOperation.BEAN_NAME)
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class CollectTenantLicenseDataOperation implements CollectTenantDataOperationIntegration {

    /**
     * Also serves as the registered component name, so renaming the value changes the name callers
     * must use to look the bean up.
     */
    public static final String BEAN_NAME = "CollectTenantLicenseDataOperation";

    @Autowired
    private CollectTenantLicenseDataService collectTenantLicenseDataService;

    @Autowired
    private SaveCollectedTenantLicenseService saveCollectedTenantLicenseService;

    @Autowired
    private MspPreLoadService mspPreLoadService;

    /**
     * Catching Throwable also turns Errors from the local collection into a failed response
     * instead of letting them escape the collection flow.
     */
    @Override
    public TenantDataCollectResponse collectLocalTenant(TenantDataCollectRequest request) {
        try {
            return collectTenantLicenseDataService.collect(request.getTenantId());
        } catch (Throwable t) {
            return TenantDataCollectResponse.failedWithException(t);
        }
    }

    @Override
    public TenantDataCollectResponse collectRemoteTenant(TenantDataCollectRequest request) {
        // Failures during the remote fetch or the conversion come back as a failed response, the
        // same as on the local path.
        try {
            // max wait time is given in minutes, converted to milliseconds
            TenantLicenseCollectedData collectedData = mspPreLoadService.getDataFrom(
                    TenantLicenseManagement.class.getSimpleName(),
                    "collectTenantLicenseData",
                    request.getTenantId(),
                    60000 * CommonConstants.TENANT_DATA_COLLECT_REMOTE_MAX_WAIT_TIME,
                    converter);

            // Wraps whatever the converter produced. A null result from getDataFrom is passed to
            // finish unchanged.
            return TenantDataCollectResponse.finish(collectedData);
        } catch (Throwable t) {
            return TenantDataCollectResponse.failedWithException(t);
        }
    }

    /**
     * No try/catch here, because SaveCollectedTenantLicenseService.save already catches every
     * Throwable and returns a failed response.
     */
    @Override
    public TenantDataCollectedSaveResponse save(TenantDataCollectedSaveRequest request) {
        return saveCollectedTenantLicenseService.save(request);
    }

    /**
     * Stateless and shared by all instances, so the static field is safe across prototype beans. A
     * null response or null license info makes apply throw NullPointerException.
     */
    private static final Function<CollectTenantLicenseDataResponse, TenantLicenseCollectedData> converter
            = new Function<CollectTenantLicenseDataResponse, TenantLicenseCollectedData>() {
        @Override
        public TenantLicenseCollectedData apply(CollectTenantLicenseDataResponse response) {
            return convertToTenantLicensesCollectedData(response.getTenantLicenseInfo());
        }

        // Copies the remote fields one to one, so the remote snapshot matches what doCollect
        // builds locally; note that getAllocatedOffice365Users feeds the Microsoft 365 setter. A
        // field added to TenantLicenseCollectedData needs a mapping here, in doCollect and in the
        // save conversion.
        private TenantLicenseCollectedData convertToTenantLicensesCollectedData(TenantLicenseInfo info) {
            return new TenantLicenseCollectedData()
                    .setUsedWorkloads(info.getUsedWorkloads())
                    .setUsedMicrosoft365Users(info.getUsedMicrosoft365Users())
                    .setUsedSockets(info.getUsedSockets())
                    .setUsedVms(info.getUsedVms())
                    .setUsedEC2Instances(info.getUsedEC2Instances())
                    .setUsedPhysicalServers(info.getUsedPhysicalServers())
                    .setUsedPhysicalWorkstations(info.getUsedPhysicalWorkstations())

                    .setUsedOracleDatabases(info.getUsedOracleDatabases())
                    .setUsedTotalNasSize(info.getUsedTotalNasSize())
                    .setUsedVmsForRtr(info.getUsedVmsForRtr())
                    .setUsedSocketsForRtr(info.getUsedSocketsForRtr())

                    .setAllocatedWorkloads(info.getAllocatedWorkloads())
                    .setAllocatedMicrosoft365Users(info.getAllocatedOffice365Users())
                    .setAllocated(info.getAllocated())
                    .setAllocatedProtectedVms(info.getAllocatedProtectedVms())
                    .setAllocatedEc2Instances(info.getAllocatedEc2Instances())
                    .setAllocatedPhysicalServers(info.getAllocatedPhysicalServers())
                    .setAllocatedPhysicalWorkstations(info.getAllocatedPhysicalWorkstations())
                    .setAllocatedOracleDatabases(info.getAllocatedOracleDatabases())
                    .setAllocatedMonitoring(info.getAllocatedMonitoring())
                    .setAllocatedTotalNasSize(info.getAllocatedTotalNasSize())
                    .setAllocatedTotalNasSizeSubscription(info.getAllocatedTotalNasSizeSubscription())
                    .setAllocatedWorkloadsForRtr(info.getAllocatedWorkloadsForRtr())
                    .setAllocatedProtectedVmsForRtr(info.getAllocatedProtectedVmsForRtr())

                    .setUnlimitedMicrosoft365Users(info.getUnlimitedMicrosoft365Users())
                    .setUnlimitedNasSizeSubscription(info.getUnlimitedNasSizeSubscription())
                    .setLimitMode(info.getLimitMode())
                    .setLicenseType(info.getLicenseType());
        }
    };
}
