package com.company.product.hypervisors.proxmox.discovery.core.operations;

import com.company.product.hypervisors.proxmox.discovery.core.model.Network;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxPool;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxStorage;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostService;
import com.company.product.hypervisors.proxmox.transporter.core.ProxmoxTransporterHostService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Removes everything discovered under a Proxmox discovery item, and detaches its hosts from
 * transporter deployments.
 */
@Component("ProxmoxRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<ProxmoxDiscoveryItem> {

    @Autowired
    private HostService hostService;
    @Autowired
    private ProxmoxTransporterHostService proxmoxTransporterHostService;

    /**
     * Rolls back on any Throwable, including checked exceptions, which Spring's default rule would
     * let commit.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void removeContents(ProxmoxDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        removeDiscoveryItemContents(discoveryItem);
    }

    @Override
    protected void removeDiscoveryItemContents(ProxmoxDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            final ProxmoxDiscoveryItem di = gr.reattach(discoveryItem);
            // Hosts are read once, before any transporter is touched. The same list feeds both the
            // deployment-info cleanup and the host removal.
            final List<ProxmoxHost> hosts = hostService.getByDiscoveryItem(di);
            for (TransporterHost transporterHost : proxmoxTransporterHostService.getTransportersByDi(di)) {
                // A transporter whose deployment is still pending is removed and flushed. A
                // deployed one is kept and only loses these hosts from its deployment info.
                if (transporterHost.getStateInfo().getChangeStatus().deployIsPending()) {
                    gr.removeAndFlush(transporterHost);
                } else {
                    proxmoxTransporterHostService.removeProxmoxHostsFromDeploymentInfo(transporterHost, hosts);
                }
            }
            final List<ProxmoxCluster> clusters = gr.getMultipleByAttribute(ProxmoxCluster.class, null, "discoveryItem", di);
            final List<VirtualMachine> vms = new ArrayList<>();
            final List<Network> networks = new ArrayList<>();
            final Set<ProxmoxStorage> storages = new LinkedHashSet<>();
            for (ProxmoxHost host : hosts) {
                vms.addAll(gr.getMultipleByAttribute(VirtualMachine.class, null, "host", host));
                networks.addAll(gr.getMultipleByAttribute(Network.class, null, "host", host));
                storages.addAll(gr.getMultipleByAttribute(ProxmoxStorage.class, null, "hosts.id", new ArrayList<>(List.of(host.getId()))));
            }
            for (ProxmoxCluster cluster : clusters) {
                storages.addAll(gr.getMultipleByAttribute(ProxmoxStorage.class, null, "cluster", cluster));
            }
            // Remove in order: VMs first, then storages, networks, pools, hosts and clusters
            gr.remove(vms.toArray());
            gr.remove(storages.toArray());
            gr.remove(networks.toArray());
            gr.remove(gr.getMultipleByAttribute(ProxmoxPool.class, null, "discoveryItem", di).toArray());
            gr.remove(hosts.toArray());
            gr.remove(clusters.toArray());
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
