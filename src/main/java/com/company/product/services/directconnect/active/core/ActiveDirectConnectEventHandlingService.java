package com.company.product.services.directconnect.active.core;

import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.directconnect.active.socket.ActiveDirectConnectServerSocketService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.transporter.transporterHost.TransporterHostService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Active direct connect side of the tenant lifecycle. The listener that the active direct connect
 * transporters connect to is started once the master tenant is enabled and stopped when it is
 * disabled; a tenant that is disabled or removed has its transporters' connections closed. An
 * enabled tenant gets the alarm about transporters waiting for acceptance brought up to date.
 */
@Service
public class ActiveDirectConnectEventHandlingService implements TenantLifecycleAware {

    @Autowired
    private ActiveDirectConnectServerSocketService activeDirectConnectServerSocketService;

    @Autowired
    private TransporterHostService transporterHostService;

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        if (request.isMasterTenant()) {
            activeDirectConnectServerSocketService.startServer(request.isImport()
                    ? ActiveDirectConnectServerSocketService.START_REASON.SYSTEM_IMPORTED
                    : ActiveDirectConnectServerSocketService.START_REASON.TENANT_ENABLED);
        }

        new RunAsClosureNoReturn() {
            @Override
            public void execute() throws Exception {
                transporterHostService.checkAndNotifyPendingDirectConnectTransporters();
            }
        }.runAsSystemNoException(request.getTid());
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        if (request.isMasterTenant()) {
            activeDirectConnectServerSocketService.stopServer(request.isImport()
                    ? ActiveDirectConnectServerSocketService.STOP_REASON.SYSTEM_IMPORTED
                    : ActiveDirectConnectServerSocketService.STOP_REASON.APP_STOPPED);
        } else {
            activeDirectConnectServerSocketService.stopByTenant(request.getTid(),
                    ActiveDirectConnectServerSocketService.STOP_REASON.TENANT_DISABLED);
        }
    }

    @Override
    public void tenantRemove(TenantRemoveLifecycleRequest request) {
        activeDirectConnectServerSocketService.stopByTenant(request.getTid(),
                ActiveDirectConnectServerSocketService.STOP_REASON.TENANT_DISABLED);
    }
}
