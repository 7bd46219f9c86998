/*
 * Controls the master tenant's listening socket for remote tenant connections and pushes change
 * notices to connected tenants. restart and shutdown both go through shutdownMSP, which notifies
 * each connected tenant, disconnects it, marks the server as stopping and stops it; restart and
 * start then hand over to RemoteTenantConnectionInfoService.initializeListening. The broadcast
 * methods walk enabled tenants and skip those not connected. Apart from onPortChanged and
 * shutdownMSP, methods catch every Throwable and report it through the alerter instead of
 * throwing; shutdown reports failure by returning false.
 */
package com.company.product.services.msp.msp.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.msp.MspManagementException;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.msp.msp.core.call.MSPConnectionRequest;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.msp.standalone.model.MSPInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.logging.Alerter;

import java.util.Collection;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class MspConnectionService {
    /**
     * Total tries, not retries: with 2, a failed notification is retried once after the delay
     * below.
     */
    private static final int ALLOCATED_LICENSE_NOTIFICATION_ATTEMPTS = 2;
    /**
     * The sleep blocks the calling thread, and tenants are handled one after another, so each
     * failing tenant adds about a second to the broadcast.
     */
    private static final long ALLOCATED_LICENSE_NOTIFICATION_RETRY_DELAY_MS = 1000;

    private final MspPreLoadService mspPreLoadService;
    private final TenantService tenantService;
    private final RemoteTenantConnectionInfoService remoteTenantConnectionInfoService;
    private final LicensingService licensingService;
    @Qualifier("AlerterMSPConnection")
    private final Alerter alerter;

    /**
     * The request carries the new port, so shutdownMSP sends tenants a port-change notice before
     * disconnecting them.
     */
    public void onPortChanged(int newPort) {
        if (RemoteTenantConnectionInfoService.isMSPSocketReadyForRestart(newPort)) {
            restart(new MSPConnectionRequest().setPortChanged(newPort));
        }
    }

    /**
     * Restart msp connection due to a change in the ssl certificate for example
     */
    public void restart(final MSPConnectionRequest request) {

        // Does nothing unless multitenancy is on, this is the master tenant and the licence allows
        // remote tenants. shutdownMSP runs first so tenants are notified and dropped before the
        // listener is rebuilt with the request's certificate flag.
        try {
            
            //check for enabling multitenancy
            if (!MultitenancyInfoService.isMultitenancyModeEnabled() || !MultitenancyInfoService.isMasterTenant() ||
                    !licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_REMOTE_TENANT, false)) {
                return;
            }
    
            shutdownMSP(request);

            remoteTenantConnectionInfoService.initializeListening(request.isCertificateChanged());
            
        } catch (Throwable t) {
            alerter.error(t);
        }

    }

    public void start() {
        try {
            remoteTenantConnectionInfoService.initializeListening(false);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Shutdown MSP listening connections
     */
    public boolean shutdown(MSPConnectionRequest.MSPInstallmentType type) {
        // The deliberate-stop record is written only if shutdownMSP did not throw; otherwise false
        // is returned and nothing is recorded.
        try {
            shutdownMSP(new MSPConnectionRequest().setType(type));

            // Mark the shutdown operation as successful.
            // This ensures we know that this listening mode shutdown was a deliberate action
            // and was not caused by an unexpected error or shutdown.
            RemoteTenantConnectionInfoService.recordDeliberateStop(alerter);
            return true;
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    public void updateMSPInfoForAllRemoteTenants(MSPInfo mspInfo) {
        // Only MspManagementException is caught per tenant, so later tenants are still updated;
        // any other Throwable ends the stream and is alerted once by the outer catch.
        try {
            Collection<Tenant> tenants = tenantService.getEnabledTenant(true);
            tenants.stream()
                    .filter(tenant -> remoteTenantConnectionInfoService.isConnected(tenant.getUuid()))
                    .forEach(tenant -> {
                        try {
                            mspPreLoadService.notifyMspInfoChange(tenant.getUuid(), mspInfo.getName(),
                                    mspInfo.getContactEmail(), mspInfo.getContactPhone(), mspInfo.getWebsite());

                        } catch (MspManagementException e) {
                            alerter.error(e);
                        }
                    });
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    public void notifyMspAllocatedLicenseChangedForAllRemoteTenants() {
        try {
            Collection<Tenant> tenants = tenantService.getEnabledTenant(true);
            tenants.forEach(this::notifyMspAllocatedLicenseChanged);

        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Alerts only the last failure. Example with 2 attempts: attempt 0 throws, the thread sleeps
     * 1000 ms, the connection is rechecked, attempt 1 throws, attempt + 1 = 2 reaches the limit,
     * the loop breaks and that second failure is alerted. If the tenant disconnects before a
     * retry, it returns without an alert.
     */
    private void notifyMspAllocatedLicenseChanged(Tenant tenant) {
        String tenantUuid = tenant.getUuid();
        if (!remoteTenantConnectionInfoService.isConnected(tenantUuid)) {
            return;
        }
        Throwable failure = null;
        for (int attempt = 0; attempt < ALLOCATED_LICENSE_NOTIFICATION_ATTEMPTS; attempt++) {
            if (!remoteTenantConnectionInfoService.isConnected(tenantUuid)) {
                return;
            }
            try {
                mspPreLoadService.notifyMspAllocatedLicenseChanged(tenantUuid);
                return;
            } catch (Throwable t) {
                failure = t;
                if (attempt + 1 >= ALLOCATED_LICENSE_NOTIFICATION_ATTEMPTS) {
                    break;
                }
                try {
                    Thread.sleep(ALLOCATED_LICENSE_NOTIFICATION_RETRY_DELAY_MS);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag and abandons the retries; the failure already
                    // caught is still alerted.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        if (failure != null) {
            alerter.error(failure);
        }
    }

    /**
     * No-op outside master multitenancy or when nothing is listening; anything other than a
     * per-tenant MspManagementException propagates to the caller.
     */
    private void shutdownMSP(MSPConnectionRequest request) throws Exception {
        if (MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant()) {
            if (!RemoteTenantConnectionInfoService.isMSPListening()) {
                return;
            }
            //Notify all remote tenants that MSP  listening Port  has changed if it's changed.
            Collection<Tenant> tenants = tenantService.getEnabledTenant(true);
            tenants.stream()
                    .filter(tenant -> remoteTenantConnectionInfoService.isConnected(tenant.getUuid()))
                    .forEach(tenant -> {
                        try {
                            // Precedence: certificate change, then port change (-1 means none),
                            // then update, which sends a restart notice with port -1; with none
                            // set the tenant is disconnected without notice.
                            if (request.isCertificateChanged()) {
                                mspPreLoadService.notifySslCertificateChange(tenant.getUuid());
                            } else if (request.getPortChanged() != -1) {
                                mspPreLoadService.notifyMspRestartListening(tenant.getUuid(), request.getPortChanged());
                            } else if (request.isUpdate()) {
                                mspPreLoadService.notifyMspRestartListening(tenant.getUuid(), -1);
                            }

                            // Skipped for a tenant whose notification threw, since both calls
                            // share this try.
                            remoteTenantConnectionInfoService.disconnectRemoteTenant(tenant.getUuid(),
                                    request.isCertificateChanged());
                        } catch (MspManagementException e) {
                            alerter.error(e);
                        }
                    });
            //force shutdown remaining connections
            remoteTenantConnectionInfoService.forceShutdownAllConnectionIfAny();
            RemoteTenantConnectionInfoService.updateMSPState(RemoteTenantConnectionInfoService.MSP_SOCKET_STATE.STOP_IN_PROGRESS, alerter);
            alerter.l7info("services.msp.stop.listening.connection.from.remote.tenant.start");
            RemoteTenantConnectionInfoService.shutdownMSPServer(alerter);
        }

    }

    public void sendPingToAllRemoteTenants() {
        try {
            // Uses the live connected set; an unchecked exception from sendPing ends the loop for
            // the remaining UUIDs and is alerted once.
            Collection<String> uuids = remoteTenantConnectionInfoService.getConnectedTenantUuids();
            uuids.forEach(mspPreLoadService::sendPing);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
