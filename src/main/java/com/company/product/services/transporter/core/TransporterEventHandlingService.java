package com.company.product.services.transporter.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Transporter side of the tenant lifecycle. At the first enable of the master tenant the onboard
 * transporter (the one installed with the director on this machine) is registered as the local
 * transporter; at every startup it is discovered again, so its state and version are current. On
 * disable the tenant's plugin transporter service and alive cache are dropped.
 */
@Service
public class TransporterEventHandlingService implements TenantLifecycleAware {

    static final String ONBOARD_HOST = "localhost";

    static final int ONBOARD_PORT = 9446;

    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    @Autowired
    private TransporterService transporterService;

    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    /**
     * The record of the onboard transporter is written here, before the participants that wait for
     * the local transporter (the backup defaults) are enabled; its discovery runs as a task.
     */
    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        if (!request.isMasterTenant()) {
            return;
        }

        TransporterHost local = transporterService.getLocalTransporter();
        if (local == null) {
            local = registerOnboardTransporter();
            queueDiscovery(local);
        } else if (request.isStartup() && !local.getStateInfo().getChangeStatus().hasChanges()) {
            // A transporter that is being created or edited is discovered by that change itself
            queueDiscovery(local);
        }
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        dropTenantCaches(request.getTid());
    }

    @Override
    public void tenantRemove(TenantRemoveLifecycleRequest request) {
        dropTenantCaches(request.getTid());
    }

    private TransporterHost registerOnboardTransporter() throws TransporterServiceException {
        AddTransporterRequest addRequest = new AddTransporterRequest()
                .setName(Lang.get("services.transporter.onboard.name"))
                .setDescription(Lang.get("services.transporter.onboard.description"))
                .setType(TransporterHost.TYPE.GENERIC)
                .setHost(ONBOARD_HOST)
                .setPort(ONBOARD_PORT)
                .setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO)
                .setLocal(true)
                .setMonitorAddressChanges(false)
                .setPreventModification(false)
                .setFirewalled(false);
        addRequest.setAsync(false);

        EditTransporterResponse response = transporterService.add(addRequest);
        TransporterHost th = response.getTransporterHost();
        alerter.l7info("services.transporter.onboard.registered", th.getName(), ONBOARD_HOST, ONBOARD_PORT);
        return th;
    }

    /**
     * The onboard transporter runs on this machine, so its certificate is accepted as it is.
     */
    private void queueDiscovery(TransporterHost th) {
        taskExecutorService.queue(Lang.get("services.transporter.discovery.task", th.getName()),
                BasicAccountInfo.createMasterSystem(), factory -> {
                    try {
                        DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
                                .setTransporterHost(th)
                                .setAcceptAllCertificateForTransporter(true);
                        discoverRequest.setAsync(false).setInitiator(AbstractRequest.INITIATOR.SYSTEM)
                                .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM);
                        transporterService.discover(discoverRequest);
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                });
    }

    private void dropTenantCaches(String tid) {
        new RunAsClosure() {
            @Override
            public <T> T execute() {
                transporterDiscoveryService.handleTenantDisable();
                return null;
            }
        }.runAsSystemNoException(tid);
    }
}
