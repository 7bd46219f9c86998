/*
 * A mutable parameter object for a Windows transporter upgrade call, carrying the target
 * transporter host, a second host kept as the proxy, login credentials, a progress listener and a
 * repair flag. Nothing is validated, so any reference field may be null, and repair stays false
 * until it is set.
 */
package com.company.product.services.transporter.deploy.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class UpgradeWindowsTransporterRequest {
    private TransporterHost transporterHost;
    private ProgressListener progressListener;

    private TransporterHost proxyTransporterHost;
    private String username;
    private String password;
    /**
     * Primitive, so a request that never calls setRepair asks for a plain upgrade (false) rather
     * than a repair.
     */
    private boolean repair;


    public boolean isRepair() {
        return repair;
    }

    /**
     * Each setter returns this, so a request can be built in one chain, for example new
     * UpgradeWindowsTransporterRequest().setTransporterHost(h).setRepair(true).
     */
    public UpgradeWindowsTransporterRequest setRepair(boolean repair) {
        this.repair = repair;
        return this;
    }

    public TransporterHost getTransporterHost() {
        return transporterHost;
    }

    public UpgradeWindowsTransporterRequest setTransporterHost(TransporterHost transporterHost) {
        this.transporterHost = transporterHost;
        return this;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public UpgradeWindowsTransporterRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public UpgradeWindowsTransporterRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public UpgradeWindowsTransporterRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    public TransporterHost getProxyTransporterHost() {
        return proxyTransporterHost;
    }

    public UpgradeWindowsTransporterRequest setProxyTransporterHost(TransporterHost proxyTransporterHost) {
        this.proxyTransporterHost = proxyTransporterHost;
        return this;
    }
}
