package com.company.product.services.transporter.core.integration;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.core.call.DetectTransporterKeyOnHostRequest;
import com.company.product.services.transporter.core.call.DetectTransporterKeyOnHostResponse;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.integration.call.CleanupFailedDiscoveryRequest;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
import com.company.product.services.transporter.core.integration.call.DetectOrInjectKeyResponse;
import com.company.product.services.transporter.core.integration.call.PrepareForDiscoveryRequest;
import com.company.product.services.transporter.core.integration.call.PrepareForDiscoveryResponse;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterRequest;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

/**
 * What the transporter services need from the integration that manages a kind of transporter
 * (universal transporters, physical agents, transporter appliances of a hypervisor ...):
 * deployment, upgrade, discovery hooks, power state and removal.
 */
public interface TransporterServiceIntegration {

    DeployTransporterResponse deploy(TransporterHost transporterHost, ProgressListener progressListener,
            TransporterHost proxyTransporterHost) throws TransporterServiceIntegrationException;

    UpgradeTransporterResponse upgrade(UpgradeTransporterRequest request) throws TransporterServiceIntegrationException;

    /**
     * The transporters of this integration that may need an upgrade.
     */
    List<TransporterHost> getOutdatedTransportersCandidates() throws TransporterServiceIntegrationException;

    boolean canStartDiscovery(DiscoverTransporterRequest request) throws TransporterServiceIntegrationException;

    boolean canStartUpgrade(DiscoverTransporterRequest request) throws TransporterServiceIntegrationException;

    boolean canStartRepair(TransporterHost th) throws TransporterServiceIntegrationException;

    PrepareForDiscoveryResponse prepareForDiscovery(PrepareForDiscoveryRequest request) throws TransporterServiceIntegrationException;

    void handleSucceededDiscovery(TransporterHost transporterHost) throws TransporterServiceIntegrationException;

    void cleanupFailedDiscovery(CleanupFailedDiscoveryRequest request) throws TransporterServiceIntegrationException;

    void handleDiscoveryItemUpdatedEvent(DiscoveryItemUpdatedEvent event);

    /**
     * The transporter VMs of this integration that are powered on.
     */
    List<TransporterHost> getPoweredOnTransporters() throws TransporterServiceIntegrationException;

    void powerOn(TransporterHost th) throws TransporterServiceIntegrationException;

    void powerOff(TransporterHost th) throws TransporterServiceIntegrationException;

    /**
     * Whether the integration allows the removal of the transporter; blocking items are listed.
     */
    OperationCheckResponse canContinueRemoval(CanRemoveTransporterRequest request) throws TransporterServiceIntegrationException;

    /**
     * Uninstalls the transporter from its host (or destroys its VM) in the background.
     */
    void scheduleDestroy(TransporterHost th) throws TransporterServiceIntegrationException;

    void refreshTransporterInfo(TransporterHost th) throws TransporterServiceIntegrationException;

    DetectOrInjectKeyResponse detectOrInjectKey(TransporterHost th, TransporterHost proxyTransporterHost) throws TransporterServiceIntegrationException;

    DetectOrInjectKeyResponse injectKey(TransporterHost th, TransporterHost proxyTransporterHost) throws TransporterServiceIntegrationException;

    DetectTransporterKeyOnHostResponse detectTransporterKeyOnHost(DetectTransporterKeyOnHostRequest request) throws TransporterServiceIntegrationException;

    /**
     * The VM agent registered for the host, null when there is none.
     */
    TransporterHost getVmAgentOnHost(String hostname) throws TransporterServiceIntegrationException;
}
