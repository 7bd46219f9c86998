package com.company.product.services.hypervisor.interfaces;

/**
 * A discovery item whose proxy transporter is settled only after its pending changes are applied.
 */
public interface ReconciliableProxyDiscoveryItem {

    boolean hasPendingChanges();

    boolean isProxyTransporterSettled();

    boolean hasProxyTransporter();

    ReconciliableProxyDiscoveryItem setProxyTransporterVid(String proxyTransporterVid);

    ReconciliableProxyDiscoveryItem setProxyTransporterVidPrevious(String proxyTransporterVidPrevious);

}
