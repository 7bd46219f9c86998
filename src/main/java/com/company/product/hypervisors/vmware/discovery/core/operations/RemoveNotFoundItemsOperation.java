/*
 * Deletes the inventory objects that a discovery run planned for removal, given as sets of ids per
 * VMware type. removeItems visits the types in a fixed order, virtual machines and resource pools
 * first and datacenters and tags last, and hands each non-empty set to a per-type helper. Each
 * helper looks up every id, skips ids that give null, and catches and reports failures one item at
 * a time, so one bad object does not stop the rest. removeStorageSnapshotDeviceMapping is a
 * separate override that passes the planned datastore ids to every registered datastore mapping
 * remover.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.Tag;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.ClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatacenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vmware.discovery.core.services.FolderService;
import com.company.product.hypervisors.vmware.discovery.core.services.NetworkService;
import com.company.product.hypervisors.vmware.discovery.core.services.ResourcePoolService;
import com.company.product.hypervisors.vmware.discovery.core.services.TagService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.FolderServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.transporter.core.VmwareIoFilterDaemonTransporterService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveNotFoundItemsOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("VmwareRemoveNotFoundItemsOperation")
public class RemoveNotFoundItemsOperation extends AbstractRemoveNotFoundItemsOperation {

  @Autowired
  private VirtualMachineService virtualMachineService;

  @Autowired
  private EsxHostService esxHostService;

  @Autowired
  private DatacenterService datacenterService;

  @Autowired
  private ResourcePoolService resourcePoolService;

  @Autowired
  private FolderService folderService;

  @Autowired
  private DatastoreService datastoreService;

  @Autowired
  private DatastoreClusterService datastoreClusterService;

  @Autowired
  private ClusterService clusterService;

  @Autowired
  private NetworkService networkService;

  @Autowired
  private TagService tagService;

  @Autowired
  private IntegrationLocatorService integrationLocatorService;

  @Autowired
  private TransporterService transporterService;

  @Autowired
  private VmwareIoFilterDaemonTransporterService vmwareIoFilterDaemonTransporterService;

  /**
   * The order matters: virtual machines go before resource pools, hosts and clusters, and folders
   * go before datacenters. Types with no key or an empty set are skipped, and the body never uses
   * the di argument. Failures inside a helper are reported there; only a throwable that escapes a
   * helper is wrapped as VmwareDiscoveryServiceException, which also ends the remaining types.
   */
  @Override
  public void removeItems(DiscoveryItem di, Map<HasTypeId, Set<Long>> plannedForRemoval) throws VmwareDiscoveryServiceException {
    try {
      Set<Long> idList;

      idList = plannedForRemoval.get(VmwareConstants.TYPE.VM);

      if (idList != null && !idList.isEmpty()) {
        removeVirtualMachines(idList);
      }

      idList = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_RESOURCE_POOL);

      if (idList != null && !idList.isEmpty()) {
        removeResourcePools(idList);
      }

      idList = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_ESX);

      if (idList != null && !idList.isEmpty()) {
        removeEsxHosts(idList);
      }

      idList = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_CLUSTER);

      if (idList != null && !idList.isEmpty()) {
        removeClusters(idList);
      }

      idList = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_NETWORK);

      if (idList != null && !idList.isEmpty()) {
        removeNetworks(idList);
      }

      idList = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_DATASTORE);

      if (idList != null && !idList.isEmpty()) {
        removeDatastores(idList);
      }

      idList = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_DATASTORE_CLUSTER);

      if (idList != null && !idList.isEmpty()) {
        removeDatastoreClusters(idList);
      }

      // removeFolders also deletes the datacenters found inside each folder, before the datacenter
      // pass below runs.
      idList = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_FOLDER);

      if (idList != null && !idList.isEmpty()) {
        removeFolders(idList);
      }

      idList = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_DATACENTER);

      if (idList != null && !idList.isEmpty()) {
        removeDatacenters(idList);
      }

      idList = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_TAG);

      if (idList != null && !idList.isEmpty()) {
        removeTags(idList);
      }
    } catch (Throwable t) {
      throw new VmwareDiscoveryServiceException(t);
    }
  }

  /**
   * Folder ids are collected first and removed in one call at the end. If the lookup or the
   * datacenter removal for a folder throws, the error is reported and that folder is left out of
   * the final call, so it stays in place; a null lookup is skipped silently.
   */
  private void removeFolders(Set<Long> idList) {
    List<Long> foldersToRemove = new ArrayList<>(idList.size());

    //Datacenters inside a Folder are removed before the Folder itself
    for (Long id : idList) {
      try {
        Folder folder = gr.get(Folder.class, id);

        if (folder == null) {
          continue;
        }

        List<Datacenter> datacenters = datacenterService.getFolderContents(folder);

        // The size check avoids a remove call with an empty list when the folder holds no
        // datacenter.
        if (datacenters.size() > 0) {
          datacenterService.remove(datacenters);
        }

        foldersToRemove.add(id);
      } catch (Throwable t) {
        alerter.error(t);
      }
    }

    // A failure of the bulk folder removal is reported and not rethrown, so removeItems goes on to
    // datacenters and tags.
    try {
      folderService.remove(foldersToRemove);
    } catch (FolderServiceException e) {
      alerter.error(e);
    }
  }

  /**
   * Each resource pool is logged with the shared removal message key and its vid, then removed.
   * The lookup sits outside the try, so only failures from logging or removal are caught and
   * reported per item.
   */
  private void removeResourcePools(Set<Long> idList) {
    for (Long id : idList) {
      ResourcePool target = gr.get(ResourcePool.class, id);

      if (target == null) {
        continue;
      }

      try {
        alerter.l7info(Options.prefixedBy(target), "vmware.services.discovery.ict.remove", InventoryTypeService.toVid(target));
        resourcePoolService.remove(target);
      } catch (Throwable t) {
        alerter.error(t);
      }
    }
  }

  /**
   * Same pattern as removeResourcePools: null lookups are skipped, and a failure removing one
   * datacenter is reported while the loop continues with the next id.
   */
  private void removeDatacenters(Set<Long> idList) {
    for (Long id : idList) {
      Datacenter target = gr.get(Datacenter.class, id);

      if (target == null) {
        continue;
      }

      try {
        alerter.l7info(Options.prefixedBy(target), "vmware.services.discovery.ict.remove", InventoryTypeService.toVid(target));
        datacenterService.remove(target);
      } catch (Throwable t) {
        alerter.error(t);
      }
    }
  }

  /**
   * Networks are removed one by one, each preceded by an info log carrying its vid; per-item
   * failures are reported, not thrown.
   */
  private void removeNetworks(Set<Long> idList) {
    for (Long id : idList) {
      Network target = gr.get(Network.class, id);

      if (target == null) {
        continue;
      }

      try {
        alerter.l7info(Options.prefixedBy(target), "vmware.services.discovery.ict.remove", InventoryTypeService.toVid(target));
        networkService.remove(target);
      } catch (Throwable t) {
        alerter.error(t);
      }
    }
  }

  /**
   * Datastore rows are removed here; mappings keyed by datastore id are handled separately in
   * removeStorageSnapshotDeviceMapping.
   */
  private void removeDatastores(Set<Long> idList) {
    for (Long id : idList) {
      Datastore target = gr.get(Datastore.class, id);

      if (target == null) {
        continue;
      }

      try {
        alerter.l7info(Options.prefixedBy(target), "vmware.services.discovery.ict.remove", InventoryTypeService.toVid(target));
        datastoreService.remove(target);
      } catch (Throwable t) {
        alerter.error(t);
      }
    }
  }

  /**
   * Datastore clusters are handled after the datastore pass, one at a time, with the same
   * log-then-remove and report-on-failure steps.
   */
  private void removeDatastoreClusters(Set<Long> idList) {
    for (Long id : idList) {
      DatastoreCluster target = gr.get(DatastoreCluster.class, id);

      if (target == null) {
        continue;
      }

      try {
        alerter.l7info(Options.prefixedBy(target), "vmware.services.discovery.ict.remove", InventoryTypeService.toVid(target));
        datastoreClusterService.remove(target);
      } catch (Throwable t) {
        alerter.error(t);
      }
    }
  }

  /**
   * Clusters are removed after the host pass in removeItems; each failure is reported and the loop
   * moves on.
   */
  private void removeClusters(Set<Long> idList) {
    for (Long id : idList) {
      Cluster target = gr.get(Cluster.class, id);

      if (target == null) {
        continue;
      }

      try {
        alerter.l7info(Options.prefixedBy(target), "vmware.services.discovery.ict.remove", InventoryTypeService.toVid(target));
        clusterService.remove(target);
      } catch (Throwable t) {
        alerter.error(t);
      }
    }
  }

  /**
   * The host's IO filter daemons are removed before the host itself; if that step throws, the host
   * removal is skipped and the error is reported.
   */
  private void removeEsxHosts(Set<Long> idList) {
    for (Long id : idList) {
      EsxHost target = gr.get(EsxHost.class, id);

      if (target == null) {
        continue;
      }

      try {
        alerter.l7info(Options.prefixedBy(target), "vmware.services.discovery.ict.remove", InventoryTypeService.toVid(target));
        vmwareIoFilterDaemonTransporterService.removeIoFilterDaemons(target);
        esxHostService.remove(target, true);
      } catch (Throwable t) {
        alerter.error(t);
      }
    }
  }

  /**
   * A virtual machine found to have a transporter host by its vid has that transporter removed
   * first, and only then the machine itself.
   */
  private void removeVirtualMachines(Set<Long> idList) {
    for (Long id : idList) {
      VirtualMachine target = gr.get(VirtualMachine.class, id);

      if (target == null) {
        continue;
      }

      try {
        final String vid = InventoryTypeService.toVid(target);
        TransporterHost th = transporterService.getByVmVid(vid);
        if (th != null) {
          // The request is marked neither destroy nor async; if this removal throws, the machine
          // removal and its log line are skipped and the error is reported.
          RemoveTransporterRequest removeTransporterRequest = new RemoveTransporterRequest().setInstance(th).setDestroy(false);
          removeTransporterRequest.setAsync(false);
          transporterService.remove(removeTransporterRequest);
        }
        alerter.l7info(Options.prefixedBy(target), "vmware.services.discovery.ict.remove", InventoryTypeService.toVid(target));
        virtualMachineService.remove(target, true);
      } catch (Throwable t) {
        alerter.error(t);
      }
    }
  }

  /**
   * Tags are the last type handled; each is removed on its own with the same skip, log and report
   * steps.
   */
  private void removeTags(Set<Long> idList) {
    for (Long id : idList) {
      Tag target = gr.get(Tag.class, id);

      if (target == null) {
        continue;
      }

      try {
        alerter.l7info(Options.prefixedBy(target), "vmware.services.discovery.ict.remove", InventoryTypeService.toVid(target));
        tagService.remove(target);
      } catch (Throwable t) {
        alerter.error(t);
      }
    }
  }

  /**
   * Only datastore ids are taken from the plan; with none, no integration is looked up. The set is
   * copied into a list once, and that same list goes to every DatastoreMappingRemoveOperation
   * integration found, in the order they are returned. Any throwable, including one from a single
   * integration, is reported and not rethrown, and it stops the integrations after it.
   */
  @Override
  protected void removeStorageSnapshotDeviceMapping(final Map<HasTypeId, Set<Long>> plannedForRemoval) {
    try {
      Set<Long> idList = plannedForRemoval.get(VmwareConstants.TYPE.VMWARE_DATASTORE);
      if (idList == null || idList.isEmpty()) {
        return;
      }

      List<Long> datastoreIds = new ArrayList<>(idList);
      integrationLocatorService
          .getIntegrations(DatastoreMappingRemoveOperation.class)
          .getIntegrations()
          .forEach(removeOperation -> removeOperation.removeByDatastoreIds(datastoreIds));

    } catch (Throwable t) {
      alerter.error(t);
    }
  }
}
