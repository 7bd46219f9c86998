package com.company.product.services.hypervisor.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.service.AbstractPeriodicUpdateService;
import com.company.product.services.hypervisor.core.call.RefreshAllRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Keeps the inventory of each enabled tenant current: the discovery items of every hypervisor type
 * are refreshed at the frequency, in seconds, of {@value #FREQUENCY_SETTING} (a negative value
 * stops it). When a tenant is enabled, the items a restart or an import left without an owner or
 * half refreshed are refreshed first.
 */
@Service
public class HypervisorDiscoveryPeriodicUpdateService extends AbstractPeriodicUpdateService implements TenantLifecycleAware {

    static final String FREQUENCY_SETTING = "system.hypervisor.discovery.frequency";

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        new RunAsClosure() {
            @Override
            public <T> T execute() {
                if (request.isStartup() || request.isImport()) {
                    taskExecutorService.queue(Lang.get("services.discovery.task.refresh.orphaned"),
                            BasicAccountInfo.createSystem(),
                            factory -> hypervisorDiscoveryService.refreshOrphanedDiscoveryItems(request.getReason()));
                }
                setupPeriodicUpdates(getActionName(), FREQUENCY_SETTING);
                return null;
            }
        }.runAsSystemNoException(request.getTid());
    }

    @Override
    protected String getActionName() {
        return Lang.get("services.discovery.task.periodic.updates");
    }

    /**
     * A refresh runs synchronously inside the periodic task; items locked by a job are skipped and
     * errors go to the alarms of the items.
     */
    @Override
    protected void runPeriodicDiscovery() {
        try {
            RefreshAllRequest request = new RefreshAllRequest();
            request.setAsync(false);
            request.setSilent(true);
            request.setSkipOnLockFail(true);
            request.setInitiator(AbstractRequest.INITIATOR.SYSTEM);
            request.setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM);
            hypervisorDiscoveryService.refreshAll(request);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
