/*
 * Removes a VMware discovery item together with everything discovered under it, after checking
 * what still depends on it. canRun gathers blocking jobs, transporter hosts, tenants and two
 * placeholder dependents, and reports the item as removable only when that list is empty.
 * removeDiscoveryItemContents first collects into id-keyed maps the datacenters, hosts and
 * clusters reachable from the item's virtual centers and from the item itself. It then deletes
 * from the innermost objects outward, ending with folders, virtual centers and tags.
 * getVcFoldersChildrenFirst and putAllById support that walk: one orders folders leaf first, the
 * other merges entity lists without duplicate ids.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.ClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatacenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vmware.discovery.core.services.FolderService;
import com.company.product.hypervisors.vmware.discovery.core.services.IOFilterService;
import com.company.product.hypervisors.vmware.discovery.core.services.NetworkService;
import com.company.product.hypervisors.vmware.discovery.core.services.ResourcePoolService;
import com.company.product.hypervisors.vmware.discovery.core.services.TagService;
import com.company.product.hypervisors.vmware.discovery.core.services.VirtualCenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.FolderServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMonitoringServiceIntegration;
import com.company.product.hypervisors.vmware.transporter.core.VmwareTransporterHostService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.networkmapping.core.NetworkMappingService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.ransomware.exclusionitems.core.RansomwareExclusionItemService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("VmwareRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<VmwareDiscoveryItem> {

  @Autowired
  private VirtualMachineService virtualMachineService;

  @Autowired
  private EsxHostService esxHostService;

  @Autowired
  private VirtualCenterService virtualCenterService;

  @Autowired
  private DatacenterService datacenterService;

  @Autowired
  private ClusterService clusterService;

  @Autowired
  private ResourcePoolService resourcePoolService;

  @Autowired
  private FolderService folderService;

  @Autowired
  private DatastoreService datastoreService;

  @Autowired
  private DatastoreClusterService datastoreClusterService;

  @Autowired
  private NetworkService networkService;

  @Autowired
  private NetworkMappingService networkMappingService;

  @Autowired
  private TagService tagService;

  @Autowired
  private VmwareTransporterHostService vmwareTransporterHostService;

  @Autowired
  private HypervisorDiscoveryService hypervisorDiscoveryService;

  @Autowired
  private VmwareMonitoringServiceIntegration vmwareMonitoringServiceIntegration;

  @Autowired
  private IOFilterService ioFilterService;

  @Autowired
  private RansomwareExclusionItemService ransomwareExclusionItemService;

  /**
   * Builds the dependency report for removal by adding every kind of dependent found to one list,
   * which then decides the result. Any Throwable, checked or not, is rethrown as
   * HypervisorDiscoveryServiceException, so callers see one exception type.
   */
  @Override
  public OperationCheckResponse canRun(DiscoveryItem di) throws HypervisorDiscoveryServiceException {
    try {
      GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(di, Job.FILTER_TYPE.ALL));
      final List<Job> blockingJobs = response.getBlockingJobs();

      final List<TransporterHost> transporterHosts = vmwareTransporterHostService.getTransportersByDi((VmwareDiscoveryItem) di);
      final List<Tenant> tenants = tenantInventoryDiscoverService.listTenantUsedDi(di);

      // The starting capacity only covers jobs and transporter hosts; the list grows as tenants
      // and placeholders are added.
      final List<Identifiable> dependentItems = new ArrayList<>(blockingJobs.size() + transporterHosts.size());
      dependentItems.addAll(blockingJobs);
      dependentItems.addAll(transporterHosts);
      dependentItems.addAll(tenants);

      //dependent monitoring is reported as a fake dependent object
      Identifiable monitoring = vmwareMonitoringServiceIntegration.getFakeDependentMonitoringByDi(di);
      if (monitoring != null) {
        dependentItems.add(monitoring);
      }

      // The ransomware exclusion lookup takes the item's vid rather than the item object; a null
      // result adds nothing.
      final Identifiable dependentRansomwareExclusionItem = ransomwareExclusionItemService
          .getFakeDependentRansomwareExclusionObjectByDiVid(InventoryTypeService.toVid(di));
      if (dependentRansomwareExclusionItem != null) {
        dependentItems.add(dependentRansomwareExclusionItem);
      }

      // The list is returned whether or not it is empty, so callers can show what blocks removal;
      // the third argument is true only when nothing was found.
      return new OperationCheckResponse(dependentItems, null, dependentItems.isEmpty());
    } catch (Throwable t) {
      throw new HypervisorDiscoveryServiceException(t);
    }
  }

  //contents are removed before the folders that hold them
  @Override
  protected void removeDiscoveryItemContents(VmwareDiscoveryItem di) throws HypervisorDiscoveryServiceException {
    try {
      // These LinkedHashMaps are keyed by id. They keep the first-found order for the deletes
      // below and drop duplicates when the same datacenter, host or cluster is reached both
      // through a virtual center and through the item.
      final Map<Long, Datacenter> datacenters = new LinkedHashMap<>();
      final Map<Long, EsxHost> esxHosts = new LinkedHashMap<>();
      final Map<Long, Cluster> clusters = new LinkedHashMap<>();

      // Storage device mappings for the item are dropped first, before any inventory object is
      // deleted.
      cleanUpStorageSnapshotMapping(di);

      List<VirtualCenter> vcs = virtualCenterService.getAllWithDiscoveryItem(di);

      //gather entities for specific VCs
      for (VirtualCenter vc : vcs) {
        putAllById(datacenters, datacenterService.getByVc(vc));
        putAllById(esxHosts, esxHostService.getByVc(vc));
        putAllById(clusters, clusterService.getByVc(vc));
      }

      //merge with those of this DI
      putAllById(datacenters, datacenterService.getWithDiscoveryItem(di));

      // Hosts are looked up by datacenter only after the item's own datacenters are merged in, so
      // hosts of those datacenters are included; moving this above the merge would miss them.
      putAllById(esxHosts, esxHostService.getByDatacenter(datacenters.values()));

      for (Datacenter dc : datacenters.values()) {
        putAllById(clusters, clusterService.getForDatacenter(dc));
      }

      // Hosts of every gathered cluster are added last, which brings in hosts that the virtual
      // center and datacenter lookups did not already return.
      for (Cluster cluster : clusters.values()) {
        putAllById(esxHosts, esxHostService.getByCluster(cluster));
      }

      // Virtual machines and the host's datastore and network links are removed while the host
      // still exists; the hosts themselves are deleted in bulk only after resource pools are
      // cleared.
      for (EsxHost host : esxHosts.values()) {
        virtualMachineService.removeAllByEsxHost(host);
        esxHostService.removeAllDatastoresAndNetworks(host);
      }

      for (Datacenter dc : datacenters.values()) {
        resourcePoolService.removeAllByDatacenter(dc);
      }

      esxHostService.remove(esxHosts.values());

      // IO filter entries are removed per cluster before the clusters themselves; the isEmpty
      // guard skips both steps when no cluster was found.
      if (!clusters.isEmpty()) {
        for (Cluster cluster : clusters.values()) {
          ioFilterService.remove(cluster);
        }

        clusterService.remove(clusters.values());
      }


      // Storage, network and folder objects of each datacenter go first; the datacenter rows are
      // removed after this loop.
      for (Datacenter dc : datacenters.values()) {
        datastoreService.removeAllByDatacenter(dc);
        datastoreClusterService.removeAllByDatacenter(dc);
        // Network
        Collection<Network> networks = networkService.getTopLevel(dc);
        // Network mappings are keyed by network vid, so they are deleted while the network objects
        // still exist to derive those vids from.
        networkMappingService.removeAllByNetworkVid(InventoryTypeService.toVid(networks));
        networkService.remove(networks);
        // Folders related to the current datacenter
        folderService.removeAllByDatacenter(dc);
      }

      datacenterService.remove(datacenters.values());

      // With no virtual centers found, folder ordering and virtual center removal are both
      // skipped; datacenter folders were already removed in the loop above.
      if (!vcs.isEmpty()) {
        //remove children before their parents
        folderService.removeInOrder(getVcFoldersChildrenFirst(vcs));

        for (VirtualCenter vc : vcs) {
          virtualCenterService.remove(vc);
        }
      }

      tagService.removeByDiscoveryItem(di);
    } catch (Throwable t) {
      throw new HypervisorDiscoveryServiceException(t);
    }
  }

  /**
   * Returns the folders of all given virtual centers ordered so each folder comes after every
   * folder beneath it. Each round takes the folders that have no child left in the remaining set.
   * For example, with A the parent of B and B the parent of C, the rounds yield C, then B, then A,
   * giving [C, B, A]. Folders that share a parent leave in the same round, in the order they were
   * gathered.
   */
  private List<Folder> getVcFoldersChildrenFirst(List<VirtualCenter> vcs) throws FolderServiceException {
    final Map<Long, Folder> remaining = new LinkedHashMap<>();

    for (VirtualCenter vc : vcs) {
      putAllById(remaining, folderService.getByVc(vc));
    }

    final Map<Long, Set<Long>> childIds = new HashMap<>();

    // Only parent links inside the gathered set count; a folder whose parent is null or outside
    // the set is treated as a root.
    for (Folder folder : remaining.values()) {
      final Folder parent = folder.getFolder();

      if (parent != null && remaining.containsKey(parent.getId())) {
        childIds.computeIfAbsent(parent.getId(), id -> new HashSet<>()).add(folder.getId());
      }
    }

    final List<Folder> ordered = new ArrayList<>(remaining.size());

    while (!remaining.isEmpty()) {
      // A folder is a leaf in this round when none of its child ids is still in remaining; folders
      // with no entry in childIds are leaves from the start.
      List<Folder> leaves = remaining.values().stream()
          .filter(folder -> Collections.disjoint(childIds.getOrDefault(folder.getId(), Collections.emptySet()),
              remaining.keySet()))
          .collect(Collectors.toList());

      //no leaves left means a cycle; append the rest as they are
      if (leaves.isEmpty()) {
        ordered.addAll(remaining.values());
        break;
      }

      // Removing this round's leaves can turn their parents into leaves for the next round, so
      // remaining shrinks each round until it is empty or a cycle stops it.
      for (Folder leaf : leaves) {
        ordered.add(leaf);
        remaining.remove(leaf.getId());
      }
    }

    return ordered;
  }

  /**
   * Adds each item under its id unless that id is already present, so the first instance seen wins
   * and later duplicates are ignored; LinkedHashMap targets keep insertion order.
   */
  private static <T extends Identifiable> void putAllById(Map<Long, T> target, Collection<? extends T> items) {
    for (T item : items) {
      target.putIfAbsent(item.getId(), item);
    }
  }

  /**
   * Delegates to the hypervisor discovery service to drop the item's storage device mapping; any
   * exception passes up to removeDiscoveryItemContents, which wraps it.
   */
  private void cleanUpStorageSnapshotMapping(VmwareDiscoveryItem di) {
    hypervisorDiscoveryService.removeStorageDeviceMapping(di);
  }
}
