/*
 * Handles removal of a Nutanix discovery item in two parts: deleting the inventory under the item,
 * and deciding whether removal may proceed. removeDiscoveryItemContents does all its work inside
 * one gr.write call. It clears storage containers and VMs by cluster, then networks by item, then
 * the hosts and clusters themselves. canRun collects what still depends on the item: blocking
 * jobs, transporter hosts and a possible ransomware exclusion item. It allows the run only when
 * that collection is empty. Both methods wrap any failure in HypervisorDiscoveryServiceException.
 */
package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.services.ClusterService;
import com.company.product.hypervisors.nutanix.discovery.core.services.HostService;
import com.company.product.hypervisors.nutanix.discovery.core.services.NetworkService;
import com.company.product.hypervisors.nutanix.discovery.core.services.StorageContainerService;
import com.company.product.hypervisors.nutanix.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.nutanix.transporter.core.NutanixTransporterHostService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.ransomware.exclusionitems.core.RansomwareExclusionItemService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("NutanixRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<NutanixDiscoveryItem> {

    @Autowired
    private ClusterService clusterService;
    @Autowired
    private HostService hostService;
    @Autowired
    private VirtualMachineService virtualMachineService;
    @Autowired
    private NetworkService networkService;
    @Autowired
    private StorageContainerService storageContainerService;
    @Autowired
    private NutanixTransporterHostService nutanixTransporterHostService;
    @Autowired
    private RansomwareExclusionItemService ransomwareExclusionItemService;

    /**
     * Removes inventory contents only; the discovery item itself is not removed here.
     */
    @Override
    protected void removeDiscoveryItemContents(NutanixDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            gr.write(() -> {
                // Hosts and clusters are read before any removal, so both lists are available for
                // the gr.remove calls at the end.
                List<NutanixCluster> clusters = clusterService.getByDiscoveryItem(discoveryItem);
                List<NutanixHost> hosts = hostService.getByDiscoveryItem(discoveryItem);
                // The cluster-scoped removals are skipped when the item has no clusters, so those
                // services never receive an empty list. Networks are removed by item either way.
                if (!clusters.isEmpty()) {
                    storageContainerService.removeByCluster(clusters);
                    virtualMachineService.removeByCluster(clusters);
                }
                networkService.removeByDiscoveryItem(discoveryItem);
                // Hosts and clusters are removed last, after the containers, VMs and networks
                // below them have been cleared.
                gr.remove(hosts);
                gr.remove(clusters);
            });
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public OperationCheckResponse canRun(DiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try {
            // Dependent jobs of every filter type are requested, but only the blocking ones count
            // against removal.
            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(di, Job.FILTER_TYPE.ALL));
            List<Job> blockingJobs = response.getBlockingJobs();
            // The cast expects a NutanixDiscoveryItem. Any other DiscoveryItem raises
            // ClassCastException, which the catch below wraps.
            List<TransporterHost> transporterHosts = nutanixTransporterHostService.getTransportersByDi((NutanixDiscoveryItem) di);
            // The list is sized for jobs plus transporters; the optional exclusion item may add
            // one more entry.
            List<Identifiable> dependentItems = new ArrayList<>(blockingJobs.size()+transporterHosts.size());
            dependentItems.addAll(blockingJobs);
            dependentItems.addAll(transporterHosts);
            // checking if ransomware exclusion item dependent
            Identifiable dependentRansomwareExclusionItem = ransomwareExclusionItemService.getFakeDependentRansomwareExclusionObjectByDiVid(
                    InventoryTypeService.toVid(di));
            // A null result means no ransomware exclusion item depends on this item.
            if (dependentRansomwareExclusionItem != null) {
                dependentItems.add(dependentRansomwareExclusionItem);
            }
            // The operation is runnable only when nothing was found. For example, zero blocking
            // jobs, one transporter host and no exclusion item give a list of one, so the check
            // fails and reports that host.
            return new OperationCheckResponse(dependentItems, null, dependentItems.isEmpty());
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

}
