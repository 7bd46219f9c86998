package com.company.product.services.msptenantdata.core.operation;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msptenantdata.core.integration.CollectTenantDataOperationIntegration;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectResponse;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveResponse;
import com.company.product.services.msptenantdata.core.operation.dto.TenantDataCollectInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.debug.DebugConfigService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * Collects the data of the tenants (events, licences, agenda...) for the MSP: for every enabled
 * tenant that can be reached, each collect operation gathers its data (directly from a local
 * tenant, over the connection from a remote one) and saves it. While a tenant is collected it
 * holds a shared lock for TENANT_DATA_COLLECTION; a collection can be stopped, e.g. before the
 * tenant is removed.
 */
@Service
public class MtDataCollectService {

    @Autowired
    @Qualifier("AlerterMtDataCollect")
    private Alerter alerter;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    private DebugConfigService debugConfigService;

    @Autowired
    private LockService lockService;

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * The collection turn of each tenant since start; the first turn synchronizes everything.
     */
    private final Map<String, Integer> collectCounts = new ConcurrentHashMap<>();

    /**
     * Tenants whose running collection is to stop, with the reason.
     */
    private final Map<String, String> stopRequests = new ConcurrentHashMap<>();

    /**
     * Whether the data collection logs in debug mode; the debug configuration applies to every
     * tenant alike.
     */
    public boolean isEnabledDebugMode(String tid) {
        return debugConfigService.getDebugConfig().getMtDataCollect().isDebug();
    }

    /**
     * The enabled tenants, local and remote.
     */
    public Collection<Tenant> getEnabledTenantList() throws Exception {
        List<Tenant> result = new ArrayList<>();
        for (Tenant tenant : tenantService.getAllTenant()) {
            if (tenant.getStateInfo() != null && Boolean.TRUE.equals(tenant.getStateInfo().getEnabled())) {
                result.add(tenant);
            }
        }
        return result;
    }

    /**
     * The enabled tenants whose data can be collected now: local ones, and remote ones while
     * connected.
     */
    public List<Tenant> getTenantDataCollectable() throws Exception {
        List<Tenant> result = new ArrayList<>();
        for (Tenant tenant : getEnabledTenantList()) {
            if (!tenant.isRemoteTenant() || multitenancyInfoService.isRemoteTenantConnected(tenant.getUuid())) {
                result.add(tenant);
            }
        }
        return result;
    }

    public int countTenantDataCollectable() throws Exception {
        return getTenantDataCollectable().size();
    }

    /**
     * Asks a running collection of the tenant to stop before its next step.
     */
    public void stop(String tid, String reason) {
        if (tid == null) {
            return;
        }
        stopRequests.put(tid, reason == null ? "" : reason);
        alerter.l7info("services.mt.data.collect.stop.requested", tid, reason);
    }

    /**
     * Collects the data of every collectable tenant, one tenant after the other. Failures of one
     * tenant are reported and do not stop the others.
     */
    public void collectAll() {
        List<Tenant> tenants;
        try {
            tenants = getTenantDataCollectable();
        } catch (Throwable t) {
            alerter.error(t);
            return;
        }
        for (Tenant tenant : tenants) {
            try {
                collect(tenant);
            } catch (Throwable t) {
                alerter.l7error(Options.prefixedBy(tenant), "services.mt.data.collect.tenant.failed", tenant.getName());
                alerter.error(t);
            }
        }
    }

    /**
     * Runs every collect operation for the tenant under a shared lock. Returns false when the
     * tenant could not be locked or the collection was stopped.
     */
    public boolean collect(Tenant tenant) throws Exception {
        final String tid = tenant.getUuid();
        stopRequests.remove(tid);
        LockResult lock = lockService.lock(LockRequest.shared(tenant,
                LockOwner.create(Lang.get("services.mt.tenant.data.collect.task")), LockingConstants.LOCK_REASON.TENANT_DATA_COLLECTION));
        if (lock == null || lock.notGranted()) {
            alerter.l7info(Options.prefixedBy(tenant), "services.mt.data.collect.tenant.locked", tenant.getName());
            return false;
        }
        try {
            final int count = collectCounts.merge(tid, 1, Integer::sum);
            final boolean debugMode = isEnabledDebugMode(tid);
            final TenantDataCollectInfo info = TenantDataCollectInfo.create(tenant, null, debugMode);
            for (CollectTenantDataOperationIntegration operation
                    : applicationContext.getBeansOfType(CollectTenantDataOperationIntegration.class).values()) {
                String stopReason = stopRequests.remove(tid);
                if (stopReason != null) {
                    alerter.l7info(Options.prefixedBy(tenant), "services.mt.data.collect.stopped", tenant.getName(), stopReason);
                    return false;
                }
                collectAndSave(operation, info, count);
            }
            return true;
        } finally {
            lockService.unlock(lock);
        }
    }

    private void collectAndSave(CollectTenantDataOperationIntegration operation, TenantDataCollectInfo info, int count) throws Exception {
        final TenantDataCollectRequest request = new TenantDataCollectRequest()
                .setCollectCount(count)
                .setTenantDataCollectInfo(info)
                .setTenantId(info.getUuid());

        // Local tenants are read in their own context; remote ones answer over their connection.
        final TenantDataCollectResponse response = info.isRemoteTenant()
                ? operation.collectRemoteTenant(request)
                : (TenantDataCollectResponse) new RunAsClosure() {
                    @Override
                    public <T> T execute() {
                        return (T) operation.collectLocalTenant(request);
                    }
                }.runAsSystem(info.getUuid());

        if (response.getResult() != TenantDataCollectResponse.RESULT.FINISHED) {
            alerter.l7warn(Options.prefixedBy(info, info.getName()), "services.mt.data.collect.operation.failed",
                    operation.getClass().getSimpleName(), response.getFailedReason());
            return;
        }

        TenantDataCollectedSaveResponse saved = operation.save(
                new TenantDataCollectedSaveRequest(count, info, response.getCollectedData(), info.isEnabledDebugMode()));
        if (saved.isFailed()) {
            alerter.l7warn(Options.prefixedBy(info, info.getName()), "services.mt.data.collect.save.failed",
                    operation.getClass().getSimpleName(), saved.getFailedReason());
        } else if (info.isEnabledDebugMode()) {
            alerter.l7info(Options.prefixedBy(info, info.getName()), "services.mt.data.collect.save.finished",
                    operation.getClass().getSimpleName(), saved.getSavedCount());
        }
    }
}
