package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.model.Path;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.ClusterService;
import com.company.product.hypervisors.hyperv.discovery.core.services.NetworkService;
import com.company.product.hypervisors.hyperv.discovery.core.services.PathService;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.hypervisors.hyperv.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.hyperv.transporter.core.HypervTransporterHostService;
import com.company.product.hypervisors.hyperv.transporter.core.model.HypervDeploymentInfo;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Removes everything discovered under a Hyper-V discovery item and detaches its transporters.
 */
@Component("HypervRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<HypervDiscoveryItem> {

    @Autowired
    private HostService hostService;
    @Autowired
    private ClusterService clusterService;
    @Autowired
    private VirtualMachineService virtualMachineService;
    @Autowired
    private NetworkService networkService;
    @Autowired
    private PathService pathService;
    @Autowired
    private HypervTransporterHostService hypervTransporterHostService;

    /**
     * Transporters still waiting for deployment are removed; deployed ones drop this item's hosts
     * and, when no host is left, lose their Hyper-V deployment info and turn GENERIC unless another
     * deployment info still references them. Then VMs,
     * networks and paths of each host go, the hosts, and last the cluster.
     */
    @Override
    @Transactional(rollbackFor = Throwable.class)
    public void removeDiscoveryItemContents(HypervDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            List<HypervHost> hosts = hostService.getByDiscoveryItem(discoveryItem);
            Set<Long> hostIds = new HashSet<>();
            for (HypervHost host : hosts) {
                hostIds.add(host.getId());
            }

            List<TransporterHost> transporters = hypervTransporterHostService.getTransportersByDi(discoveryItem);
            for (TransporterHost transporterHost : transporters) {
                if (transporterHost.getStateInfo().getChangeStatus().deployIsPending()) {
                    gr.removeAndFlush(transporterHost);
                    continue;
                }
                // The hosts of this item leave the deployment info; the transporter keeps it while
                // it still serves hosts of other items.
                HypervDeploymentInfo deploymentInfo = transporterHost.getHypervDeploymentInfo();
                deploymentInfo.getHypervHosts().removeIf(h -> hostIds.contains(h.getId()));
                if (!deploymentInfo.getHypervHosts().isEmpty()) {
                    gr.save(deploymentInfo);
                    continue;
                }
                boolean hasReferencedItems = transporterHost.getPhysicalDeploymentInfo() != null
                        || transporterHost.getProxmoxDeploymentInfo() != null
                        || transporterHost.getOracleRmanDeploymentInfo() != null;
                transporterHost.setHypervDeploymentInfo(null).setPreventModification(hasReferencedItems);
                if (!hasReferencedItems) {
                    transporterHost.setType(TransporterHost.TYPE.GENERIC);
                }
                gr.save(transporterHost);
                gr.remove(deploymentInfo);
            }

            for (HypervHost host : hosts) {
                List<VirtualMachine> vms = virtualMachineService.getByHost(host);
                gr.remove(vms);
                List<Network> networks = networkService.getByHost(host);
                gr.remove(networks);
                List<Path> paths = pathService.getByHost(host);
                gr.remove(paths);
            }
            gr.remove(hosts);

            HypervCluster cluster = clusterService.getByDiscoveryItem(discoveryItem);
            if (cluster != null) {
                gr.remove(cluster);
            }
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
