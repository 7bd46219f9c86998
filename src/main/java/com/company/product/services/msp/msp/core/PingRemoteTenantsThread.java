package com.company.product.services.msp.msp.core;

import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.thread.StoppableThread;

/**
 * Pings the connected remote tenants every PING_INTERVAL_MILLIS, as the master tenant, until it
 * is shut down, so that their connections stay open and broken ones are noticed.
 */
public class PingRemoteTenantsThread extends StoppableThread {

    static final long PING_INTERVAL_MILLIS = 30_000L;

    private final MspConnectionService mspConnectionService;
    private final Alerter alerter;

    public PingRemoteTenantsThread(MspConnectionService mspConnectionService, Alerter alerter) {
        this.mspConnectionService = mspConnectionService;
        this.alerter = alerter;
        setName("PingRemoteTenants");
        setDaemon(true);
    }

    @Override
    public void run() {
        MultitenancyInfoService.setTenantIdentifier("0");
        while (!isShutdown() && !Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(PING_INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                // shutdown interrupts the sleep; the loop condition ends the thread
                Thread.currentThread().interrupt();
                break;
            }
            try {
                mspConnectionService.sendPingToAllRemoteTenants();
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }
}
