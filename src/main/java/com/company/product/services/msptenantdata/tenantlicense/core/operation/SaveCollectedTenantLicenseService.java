/*
 * Persists a collected license snapshot as the tenant's TenantLicenses entity, creating the entity
 * when the tenant has none. Valid data overwrites every usage and allocation counter. Invalid data
 * leaves the counters as they were but still refreshes the tenant link, license type, limit mode
 * and update time. save turns any Throwable into a failed response. In debug mode it logs whether
 * the data was valid and how long the save took.
 */
package com.company.product.services.msptenantdata.tenantlicense.core.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveResponse;
import com.company.product.services.msptenantdata.core.operation.dto.TenantDataCollectInfo;
import com.company.product.services.msptenantdata.tenantlicense.core.call.TenantLicenseCollectedData;
import com.company.product.services.msptenantdata.tenantlicense.core.model.TenantLicenses;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.TenantServiceException;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SaveCollectedTenantLicenseService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private TenantService tenantService;

    @Autowired
    @Qualifier("AlerterMtDataCollect")
    protected Alerter alerter;

    /**
     * A request with no collected data writes nothing and still reports success.
     */
    public TenantDataCollectedSaveResponse save(final TenantDataCollectedSaveRequest request) {
        try {
            if (request.getCollectedData() != null) {
                // The timer covers both the conversion and the save, so the logged duration
                // includes the tenant and entity lookups.
                DateTime startTime = DateTime.now();
                Pair<TenantLicenses, Boolean> pair = convertToTenantLicenses(request);
                // The same call saves a newly created entity and one loaded by the lookup.
                gr.save(pair.getOne());

                if (request.isDebugMode()) {
                    final TenantDataCollectInfo tenantDataCollectDto = request.getTenantDataCollectDto();
                    // Message arguments, in order: collection type, "valid" or "invalid" from the
                    // pair's flag, and the elapsed time between startTime and now.
                    alerter.l7info(
                            Options.prefixedBy(tenantDataCollectDto, tenantDataCollectDto.getName()),
                            "services.mt.tenant.data.collect.license.save.finished",
                            CommonConstants.TENANT_DATA_COLLECT_TYPE.LICENSE,
                            pair.getTwo() ? "valid" : "invalid",
                            RenderingUtils.prettySeconds(startTime, DateTime.now())
                    );
                }
            }

            return TenantDataCollectedSaveResponse.succeed();
        } catch (Throwable t) {
            return TenantDataCollectedSaveResponse.failed(t);
        }
    }

    /**
     * Returns the entity, ready to save, paired with whether the collected data was valid. A
     * collected payload of another type throws ClassCastException, and save catches it.
     */
    private Pair<TenantLicenses, Boolean> convertToTenantLicenses(TenantDataCollectedSaveRequest request)
            throws TenantServiceException {
        TenantLicenseCollectedData collectedData = (TenantLicenseCollectedData) request.getCollectedData();
        // The tenant is identified by the collect DTO's uuid. That uuid drives both the Tenant
        // lookup and the entity lookup.
        String tid = request.getTenantDataCollectDto().getUuid();
        Tenant tenant = tenantService.getTenantByUuid(tid);

        // Joins through the "tenant" alias so the existing snapshot can be matched on the tenant's
        // uuid. Null means this is the tenant's first save.
        TenantLicenses tenantLicenses = gr.getSingleByAttribute(TenantLicenses.class, Restriction.withAlias("tenant"), "tenant.uuid", tid);
        boolean licenseInfoValid = true;
        if (tenantLicenses == null) {
            tenantLicenses = new TenantLicenses();
        }

        // Only valid data replaces the counters. Invalid data keeps the last good figures, or the
        // new entity's defaults on a first save.
        if (!collectedData.invalid()) {
            tenantLicenses
                    .setUsedWorkloads(collectedData.getUsedWorkloads())
                    .setAllocatedWorkloads(collectedData.getAllocatedWorkloads())
                    .setUsedM365Users(collectedData.getUsedMicrosoft365Users())
                    .setAllocatedM365Users(collectedData.getAllocatedMicrosoft365Users())
                    .setUsedSockets(collectedData.getUsedSockets())
                    .setUsedVms(collectedData.getUsedVms())
                    .setUsedEC2Instances(collectedData.getUsedEC2Instances())
                    .setUsedPhysicalServers(collectedData.getUsedPhysicalServers())
                    .setUsedPhysicalWorkstations(collectedData.getUsedPhysicalWorkstations())

                    .setUsedOracleDatabases(collectedData.getUsedOracleDatabases())
                    .setUsedTotalNasSize(collectedData.getUsedTotalNasSize())
                    .setUsedVmsForRtr(collectedData.getUsedVmsForRtr())
                    .setUsedSocketsForRtr(collectedData.getUsedSocketsForRtr())

                    .setAllocated(collectedData.getAllocated())
                    .setAllocatedProtectedVms(collectedData.getAllocatedProtectedVms())
                    .setAllocatedEc2Instances(collectedData.getAllocatedEc2Instances())
                    .setAllocatedPhysicalServers(collectedData.getAllocatedPhysicalServers())
                    .setAllocatedPhysicalWorkstations(collectedData.getAllocatedPhysicalWorkstations())
                    .setAllocatedOracleDatabases(collectedData.getAllocatedOracleDatabases())
                    .setAllocatedTotalNasSize(collectedData.getAllocatedTotalNasSize())
                    .setAllocatedTotalNasSizeSubscription(collectedData.getAllocatedTotalNasSizeSubscription())
                    .setAllocatedWorkloadsForRtr(collectedData.getAllocatedWorkloadsForRtr())
                    .setAllocatedProtectedVmsForRtr(collectedData.getAllocatedProtectedVmsForRtr())

                    .setUnlimitedM365Users(collectedData.getUnlimitedMicrosoft365Users())
                    .setUnlimitedNasSizeSubscription(collectedData.getUnlimitedNasSizeSubscription());
        } else {
            licenseInfoValid = false;
        }

        // Runs for valid and invalid data alike, so the update time moves even when the counters
        // are not updated.
        tenantLicenses
                .setTenant(tenant)
                .setLicenseType(collectedData.getLicenseType())
                .setLicensingLimitMode(collectedData.getLimitMode())
                .setUpdatedTime(DatetimeUtils.getCurrentDatetime());
        return new ImmutablePair<>(tenantLicenses, licenseInfoValid);
    }
}
