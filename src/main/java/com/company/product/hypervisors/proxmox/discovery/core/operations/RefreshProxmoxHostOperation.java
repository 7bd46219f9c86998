/*
 * Refreshes one Proxmox host by fetching its node from the Proxmox API and passing it to
 * HostService for discovery, or by only recording a condition on the host when it cannot. A
 * RefreshContext holding the discovery item, cluster, start time and a ProxmoxService is built
 * first through gr.readAndReturn, and the node call and discovery then run with that context.
 * Every exit path closes the context's ProxmoxService, and failures surface as
 * ProxmoxDiscoveryServiceException.
 */
package com.company.product.hypervisors.proxmox.discovery.core.operations;

import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshProxmoxHostRequest;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.HostDiscoveryRequest;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostService;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.libs.proxmox.model.GetNodeRequest;
import com.company.product.libs.proxmox.model.Node;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered under an explicit bean name, so lookups by name must use this string rather than the
 * class name.
 */
@Component("ProxmoxRefreshHostOperation")
public class RefreshProxmoxHostOperation extends AbstractProxmoxDiscoveryOperation {

    @Autowired
    private HostService hostService;
    
    public void run(RefreshProxmoxHostRequest request) throws ProxmoxDiscoveryServiceException {
        RefreshContext context = null;
        try {
            // Outside production mode the host is marked NORMAL without any API call; context
            // stays null, so the finally block has nothing to close.
            if (!VersionService.isProductionMode()) {
                // not in production mode
                markAs(gr.reattach(request.getProxmoxHost()), Hierarchical.CONDITION.NORMAL);
                return;
            }
            // The context is assigned before the node call so that the finally block can close its
            // ProxmoxService even when a later step throws.
            context = (RefreshContext) gr.readAndReturn(new ExecuteAndReturnClosure() {

                @Override
                public <T> T execute() throws Exception {
                    ProxmoxHost proxmoxHost = gr.reattach(request.getProxmoxHost());
                    ProxmoxCluster proxmoxCluster = gr.reattach(proxmoxHost.getCluster());
                    ProxmoxDiscoveryItem discoveryItem = proxmoxHost.getDiscoveryItem();
                    DateTime startTime = DatetimeUtils.getCurrentDatetime();
                    ProxmoxService proxmoxService = ProxmoxUtils.createProxmoxService(gr, proxmoxHost);
                    // The third constructor argument is passed as null; the start time taken above
                    // travels with the context into discovery.
                    return (T) new RefreshContext(
                            discoveryItem,
                            proxmoxCluster,
                            null,
                            proxmoxService,
                            startTime
                    );
                }
            });
            
            // outside transactional context
            ProxmoxHost proxmoxHost = gr.reattach(request.getProxmoxHost());

            // Left null when getNode fails, but it is only read when condition is NORMAL, which is
            // set only after a successful call.
            Node physicalHost = null;
            Hierarchical.CONDITION condition;
            try {
                physicalHost = context.getProxmoxService().getNode(new GetNodeRequest(proxmoxHost.getApiHostId())).getNode();
                condition = Hierarchical.CONDITION.NORMAL;
            } catch(Throwable t) {
                // Any Throwable, Errors included, is reported and turned into a condition by
                // resolveCondition, so an unreachable node is recorded on the host instead of
                // being thrown.
                alerter.error(t);
                condition = ProxmoxUtils.resolveCondition(t);
            }

            if (condition == Hierarchical.CONDITION.NORMAL) {
                try {
                    HostDiscoveryRequest hostDiscoveryRequest = new HostDiscoveryRequest()
                            .setNode(physicalHost)
                            .setRefreshContext(context);
                    // Discovery runs only after a successful node fetch; if it fails, the host is
                    // marked INACCESSIBLE before the wrapped exception is rethrown.
                    hostService.discover(hostDiscoveryRequest);
                } catch (Throwable t) {
                    markAs(request.getProxmoxHost(), Hierarchical.CONDITION.INACCESSIBLE);
                    throw new ProxmoxDiscoveryServiceException(t);
                }
            } else {
                // The condition that resolveCondition chose is stored and no discovery is
                // attempted.
                markAs(proxmoxHost, condition);
            }
        } catch (ProxmoxDiscoveryServiceException t) {
            // Rethrown unchanged so that exceptions raised above are not wrapped a second time.
            throw t;
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        } finally {
            if (context != null && context.getProxmoxService() != null) {
                try {
                    // A failure to close is only reported, so it cannot hide the exception in
                    // flight or spoil a successful refresh.
                    context.getProxmoxService().close();
                } catch (Exception e) {
                    alerter.error(e);
                }
            }
        }
    }
    
    /**
     * Reattaches the given host inside the lambda passed to gr.write, so callers may pass either
     * the request's host or one already reattached; it sets both the updated timestamp and the
     * condition.
     */
    private void markAs(final ProxmoxHost proxmoxHost, final Hierarchical.CONDITION condition) throws Exception {
        gr.write(() -> {
            ProxmoxHost proxmoxHostLocal = gr.reattach(proxmoxHost);
            
            proxmoxHostLocal
                    .setUpdated(DatetimeUtils.getCurrentDatetime())
                    .setCondition(condition);
        });
    }

}
