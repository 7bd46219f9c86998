/*
 * Refreshes a local tenant's stored license snapshot in the background. refreshLocalTenantAsync
 * queues a task under the master system account. The task loads the tenant and skips it if it is
 * missing or remote. It then collects the figures under the tenant's system context and saves them
 * under the master context. A failed save becomes an exception, and every error on the queued path
 * ends up logged through the alerter rather than thrown to the caller.
 */
package com.company.product.services.msptenantdata.tenantlicense.core.operation;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveResponse;
import com.company.product.services.msptenantdata.core.operation.MtDataCollectService;
import com.company.product.services.msptenantdata.core.operation.dto.TenantDataCollectInfo;
import com.company.product.services.msptenantdata.tenantlicense.core.call.TenantLicenseCollectedData;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TenantLicenseSnapshotRefreshService {

    @Autowired
    private GenericResolver gr;
    @Autowired
    private CollectTenantLicenseDataService collectTenantLicenseDataService;
    @Autowired
    private SaveCollectedTenantLicenseService saveCollectedTenantLicenseService;
    @Autowired
    private MtDataCollectService mtDataCollectService;
    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    @Qualifier("AlerterMtDataCollect")
    private Alerter alerter;

    /**
     * Returns before the refresh runs. A null id is ignored silently, and a failure to queue is
     * only logged.
     */
    public void refreshLocalTenantAsync(Long tenantId) {
        if (tenantId == null) {
            return;
        }

        try {
            taskExecutorService.queue(
                    Lang.get("services.mt.tenant.data.collect.task"),
                    BasicAccountInfo.createMasterSystem(),
                    factory -> refreshLocalTenantSafely(tenantId));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Runs synchronously and propagates errors, unlike the async entry point. Debug mode is looked
     * up for each tenant by uuid.
     */
    void refreshLocalTenant(Long tenantId) throws Exception {
        Tenant tenant = (Tenant) gr.get(Tenant.class, tenantId);
        // Missing and remote tenants are skipped without any error.
        if (tenant == null || tenant.isRemoteTenant()) {
            return;
        }

        boolean debugMode = mtDataCollectService.isEnabledDebugMode(tenant.getUuid());
        TenantDataCollectInfo tenantInfo = TenantDataCollectInfo.create(tenant, null, debugMode);

        // Collection comes first and is not wrapped: doCollect exceptions propagate and skip the
        // save.
        final TenantLicenseCollectedData collectedData = collectLocalTenantLicense(tenantInfo);
        final TenantDataCollectedSaveResponse saveResponse = saveCollectedTenantLicense(tenantInfo, collectedData);
        // A failed save is turned into an exception so it reaches the alerter in
        // refreshLocalTenantSafely instead of being dropped.
        if (saveResponse.isFailed()) {
            throw new IllegalStateException(saveResponse.getFailedReason(), saveResponse.getThrowable());
        }
    }

    private void refreshLocalTenantSafely(Long tenantId) {
        try {
            refreshLocalTenant(tenantId);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Runs doCollect as the system user of the tenant given by the uuid. The same uuid is passed
     * as the tenant id to collect.
     */
    private TenantLicenseCollectedData collectLocalTenantLicense(TenantDataCollectInfo tenantInfo) throws Exception {
        return (TenantLicenseCollectedData) new RunAsClosure() {
            @Override
            public <T> T execute() {
                return (T) collectTenantLicenseDataService.doCollect(tenantInfo.getUuid());
            }
        }.runAsSystem(tenantInfo.getUuid());
    }

    /**
     * Saves under the master context. The debug flag is passed in the request because the save
     * service reads request.isDebugMode, not the DTO's flag.
     */
    private TenantDataCollectedSaveResponse saveCollectedTenantLicense(final TenantDataCollectInfo tenantInfo,
                                                                       final TenantLicenseCollectedData collectedData)
            throws Exception {
        return (TenantDataCollectedSaveResponse) new RunAsClosure() {
            @Override
            public <T> T execute() {
                return (T) saveCollectedTenantLicenseService.save(new TenantDataCollectedSaveRequest(
                        1,
                        tenantInfo,
                        collectedData,
                        tenantInfo.isEnabledDebugMode())
                );
            }
        }.runAsMaster();
    }
}
