/*
 * Keeps a tenant's local copy of hypervisor inventory in step with the master tenant's copy. This
 * covers clusters, hosts, VMs and pools, plus their networks, storages, virtual disks and NICs,
 * and each local row points at its master row through masterTenantVid. processingNode handles one
 * tree node: it updates the local cluster, host, VM or pool from its master and, for hosts and
 * VMs, then scans their children, so the parent exists locally before children are matched to it.
 * Deletion goes through the six Function fields handed to deleteItem and deleteList, and the
 * delete methods remove dependent rows before the parent. Master-side reads run in
 * gr.readAndReturn and tenant-side writes in RunAsClosure.runAsSystem(tenantUuid), while
 * createVirtualMachineFromLocalToMaster works the other way, writing a local VM with its disks and
 * NICs to the master through runAsMasterSystem.
 */
package com.company.product.hypervisors.proxmox.discovery.core.tenant;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.multitenancy.call.ValidateTenantInfoDto;
import com.company.product.api.services.multitenancy.dto.AssignedExistItemsDto;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.Network;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxPool;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxStorage;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostService;
import com.company.product.hypervisors.proxmox.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.core.HypervisorTenantDiscoveryIntegrationException;
import com.company.product.services.hypervisor.core.dto.DeletedAssignedItem;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.core.dto.TreeNodeDto;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateStartedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.hypervisor.core.integration.AbstractHypervisorTenantDiscoveryIntegration;
import com.company.product.services.hypervisor.core.integration.NodeUtils;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.multitenancy.core.call.CreateVirtualMachineForMasterRequest;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring bean; the two injected services supply the child lists used when building and refreshing
 * tree nodes, and the VM service also answers the host-to-VM lookups needed during cleanup and VM
 * deletion.
 */
@Service
public class ProxmoxTenantDiscoveryIntegration extends AbstractHypervisorTenantDiscoveryIntegration {
    /**
     * Used only to list a cluster's hosts in getAllChildrenOfCluster.
     */
    @Autowired
    private HostService hostService;

    /**
     * Used to mark VMs NOT_FOUND in deleteVm, to list a host's VMs for tree nodes, and to map
     * local host ids to VM master vids in cleanTenantInventoryData.
     */
    @Autowired
    private VirtualMachineService virtualMachineService;

    @Override
    protected void processingNode(TreeNodeDto node, TreeNodeDto oldNode, String tenantUuid) throws Exception {
        // Dispatch is on the runtime type of the node's payload; anything other than a cluster,
        // host, VM or pool ends in FeatureNotSupportedException at the final branch.
        Identifiable nodeItem = node.getNode();
        if (nodeItem instanceof ProxmoxCluster) {
            // When getItem finds a local row for the node's vid, that row is updated; when it
            // returns null, the node's own object is passed on instead.
            ProxmoxCluster item = getItem(node.getVid(), ProxmoxCluster.class, tenantUuid);
            ProxmoxCluster cluster = updateCluster(item != null ? item : (ProxmoxCluster) nodeItem, tenantUuid);
            node.setNode(cluster);
        } else if (nodeItem instanceof ProxmoxHost) {
            ProxmoxHost item = getItem(node.getVid(), ProxmoxHost.class, tenantUuid);
            // The host returned by updateHost is the one scanForHost links networks and storages
            // to, so the update has to come before the scan.
            ProxmoxHost host = updateHost(item != null ? item : (ProxmoxHost) nodeItem, tenantUuid);
            scanForHost(host, tenantUuid);
            node.setNode(host);
        } else if (nodeItem instanceof VirtualMachine) {
            // Only the VM branch is guarded: any Throwable from lookup, update or child scan is
            // reported and the VM is marked inaccessible, and the exception does not leave this
            // method.
            try {
                VirtualMachine item = getItem(node.getVid(), VirtualMachine.class, tenantUuid);
                VirtualMachine vm = updateVm(item != null ? item : (VirtualMachine) nodeItem, tenantUuid);
                scanForVm(vm, tenantUuid);
                // The node is given the updated VM only on success; after a failure it keeps its
                // earlier payload.
                node.setNode(vm);
            } catch (Throwable t) {
                alerter.l7error("services.mt.assigned.error.at.virtual.machine", new Object[]{node.getVid(), tenantUuid});
                // Flags the VM by its vid, so it works even though vm may never have been assigned
                // when the failure came from getItem or updateVm.
                setVmInAccessible(node.getVid(), tenantUuid, "services.mt.error.at.virtual.machine.set.inaccessible");
            }
        } else if (nodeItem instanceof ProxmoxPool) {
            ProxmoxPool item = getItem(node.getVid(), ProxmoxPool.class, tenantUuid);
            ProxmoxPool resourcePool = updatePool(item != null ? item : (ProxmoxPool) nodeItem, tenantUuid);
            node.setNode(resourcePool);
        } else {
            // The message carries the class, id, name and tenant so an unexpected node type can be
            // traced.
            throw new FeatureNotSupportedException(
                    Lang.get("services.mt.assigned.error.at.processing.node", nodeItem.getClass(), nodeItem.getId(), nodeItem.getName(), tenantUuid));
        }
    }

    @Override
    protected Class getDiscoverItemClass() {
        return ProxmoxDiscoveryItem.class;
    }

    @Override
    protected Class getVirtualMachineClass() {
        return VirtualMachine.class;
    }

    @Override
    protected CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.PROXMOX;
    }

    @Override
    protected void deleteNode(String masterVid, String tenantUuid) throws Exception {
        // The type is decoded from the vid string, so this works even when no local row is loaded.
        TypeInfo typeInfoFromVid = InventoryTypeService.getTypeInfoFromVid(masterVid);
        // equals means an exact class match; a subclass of one of these types would not match any
        // branch and would reach the exception.
        if (VirtualMachine.class.equals(typeInfoFromVid.getClazz())) {
            deleteItem(masterVid, tenantUuid, VirtualMachine.class, deleteVmFunction);
        } else if (ProxmoxHost.class.equals(typeInfoFromVid.getClazz())) {
            deleteItem(masterVid, tenantUuid, ProxmoxHost.class, deleteHostFunction);
        } else if (ProxmoxCluster.class.equals(typeInfoFromVid.getClazz())) {
            deleteItem(masterVid, tenantUuid, ProxmoxCluster.class, deleteClusterFunction);
        } else if (ProxmoxPool.class.equals(typeInfoFromVid.getClazz())) {
            deleteItem(masterVid, tenantUuid, ProxmoxPool.class, deleteRpFunction);
        } else {
            throw new FeatureNotSupportedException(Lang.get("services.mt.assigned.error.at.delete.node", masterVid, tenantUuid));
        }
    }

    @Override
    protected List<String> getVmVidInUsedInOtherPlaces() {
        // Collects the masterTenantVid of every ProxmoxHost deployed with a blocked universal
        // transporter; the list can hold the same vid more than once when hosts appear under
        // several transporters.
        List<String> result = new ArrayList<>();
        try {
            // Only universal transporters that carry a masterTenantVid are looked at.
            Filter filter = Filter.create(
                    FilterCriterion.create("type", FilterCriterion.TYPE.EQ, TransporterHost.TYPE.UNIVERSAL),
                    FilterCriterion.create("masterTenantVid", FilterCriterion.TYPE.NOT_NULL));
            List<TransporterHost> list = gr.getList(TransporterHost.class, filter).getList();
            for (TransporterHost th : list) {
                // Transporters with no deployment info or no deployed hosts cannot add anything,
                // so they are skipped before the costly canRemove check.
                if (th.getProxmoxDeploymentInfo() == null
                        || CollectionUtils.isNullOrEmpty(th.getProxmoxDeploymentInfo().getProxmoxHosts())) {
                    continue;
                }
                OperationCheckResponse response = transporterService.canRemove(new CanRemoveTransporterRequest()
                        .setTransporterHost(th)
                        .setFromMasterTenant(th.getMasterTenantVid() != null));
                // An empty or null blocking list means the transporter can be removed, and its
                // hosts are not reported.
                if (CollectionUtils.isNotNullAndNotEmpty(response.getBlockingItems())) {
                    List<? extends Identifiable> blockingItems = response.getBlockingItems();
                    // The first blocking item that is not an assigned BackupRepository decides;
                    // for blocking items [assigned repository, VM], the repository is skipped and
                    // the VM causes every host of this transporter to be added.
                    for (Identifiable b : blockingItems) {
                        if (b instanceof BackupRepository) {
                            // An assigned repository on its own does not count as blocking, so a
                            // transporter blocked only by such repositories adds nothing.
                            if (MultiTenantUtils.isAssignedRepository((BackupRepository) b)) {
                                continue;
                            }
                        }
                        for (ProxmoxHost s : th.getProxmoxDeploymentInfo().getProxmoxHosts()) {
                            // Hosts without a masterTenantVid have nothing to report and are
                            // passed over.
                            if (s.getMasterTenantVid() != null) {
                                result.add(s.getMasterTenantVid());
                            }
                        }
                        // Ends the scan of this transporter's blocking items after its hosts are
                        // added once; without it the same vids would be added again for every
                        // further blocking item.
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
        return result;
    }

    @Override
    protected AbstractEvent createEvent(final DiscoveryItem localDi, Integer secondsSpent) {
        // The cast assumes the discovery item is a ProxmoxDiscoveryItem, the class reported by
        // getDiscoverItemClass.
        ProxmoxDiscoveryItem di = (ProxmoxDiscoveryItem) localDi;
        DiscoveryItemEventInfo discoveryItemEventInfo = new DiscoveryItemEventInfo();
        // The label is the cluster key for a CLUSTER-type discovery item and the host key for
        // every other type.
        discoveryItemEventInfo.setItemType((ProxmoxDiscoveryItem.TYPE.CLUSTER.equals(di.getType()) ?
                Lang.toKey("name.proxmox.cluster") : Lang.toKey("name.proxmox.host")))
                .setName(di.getHost())
                .setTitle(Lang.toKey("name.proxmox"));
        // A null secondsSpent marks the start of an update; a value marks its end, and only then
        // are the duration and pending-change flag attached.
        if (secondsSpent != null) {
            return new DiscoveryItemUpdatedEvent(discoveryItemEventInfo, secondsSpent, di,
                    di.getStateInfo().getChangeStatus().createIsPending());

        }
        return new DiscoveryItemUpdateStartedEvent(discoveryItemEventInfo);
    }

    private VirtualMachine deleteVm(Identifiable item, CanAssignToTenant removingParent, String tenantUuid) {
        VirtualMachine vm = (VirtualMachine) item;
        try {
            // When the VM is not ready for deletion it is only flagged NOT_FOUND and logged, and
            // the same object is returned without being removed.
            if (!isVidReadyForDeleting(vm, removingParent, tenantUuid)) {
                virtualMachineService.setVmCondition(vm, Hierarchical.CONDITION.NOT_FOUND, null);
                logChildItemDeletedFailed(vm, removingParent, tenantUuid);
                return vm;
            }
            return new RunAsClosure() {
                @Override
                public <T> T execute() {
                    // Disks and NICs that point at the VM are removed first so none is left
                    // referring to it after removeLocalItem.
                    gr.removeByAttribute(VirtualDisk.class, null, "installedInVm", vm);
                    gr.removeByAttribute(VirtualNic.class, null, "installedInVm", vm);
                    return removeLocalItem(vm, removingParent, tenantUuid);
                }
            }.runAsSystem(tenantUuid);
        } catch (Throwable t) {
            // Any failure is reported and the VM is handed back as is instead of being thrown.
            alerter.error(t);
            return vm;
        }
    }

    private void updateIpAddressForVm(VirtualMachine source, VirtualMachine target) {
        // Keeps only the first address: [a, b] becomes a one-element list [a], and a null or empty
        // source clears the target's list to null.
        if (CollectionUtils.isNotNullAndNotEmpty(source.getIpAddresses())) {
            target.setIpAddresses(Collections.singletonList(source.getIpAddresses().get(0)));
        } else {
            target.setIpAddresses(null);
        }
    }

    @Override
    protected VirtualMachine updateVm(com.company.product.services.hypervisor.interfaces.VirtualMachine vmItem, String tenantUuid) throws Exception {
        // item is the local VM, and its masterTenantVid points at the master row read below.
        VirtualMachine item = (VirtualMachine) vmItem;
        String masterTenantVid = item.getMasterTenantVid();
        // The master VM is read in a read closure, and its IP list is initialized there because
        // updateIpAddress reads it after the closure has returned.
        VirtualMachine vmMaster = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                VirtualMachine virtualMachine = gr.get(VirtualMachine.class, InventoryTypeService.getIdFromVid(masterTenantVid));
                gr.initialize(virtualMachine.getIpAddresses());
                return (T) gr.reattach(virtualMachine);
            }
        });

        // A VM that already has a local id takes the master's fields first; a new one keeps the
        // values it arrived with until the host and IPs are set below.
        if (item.getId() != null) {
            item.updateItem(vmMaster);
        }
        // The master host's vid is worked out here, outside the tenant run-as, since the
        // tenant-side lookup matches local hosts on that master vid.
        String hostVid = vmMaster.getHost() != null ?
                InventoryTypeService.toVid(gr.reattach(vmMaster.getHost())) : null;

        return new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                if (hostVid != null) {
                    // The local host is the one whose masterTenantVid equals the master host's
                    // vid.
                    ProxmoxHost localHost = gr.getSingleByAttribute(ProxmoxHost.class,
                            null, "masterTenantVid", hostVid);
                    // The host is set even when the lookup returned null, so a missing local host
                    // clears the VM's host link and only a warning is logged.
                    item.setHost(localHost);
                    if (localHost == null) {
                        alerter.l7warn("services.mt.no.data.error", VirtualMachine.class.getSimpleName(), masterTenantVid, hostVid);
                    }
                }
                // The full IP list is copied here, unlike updateIpAddressForVm, which keeps one
                // address.
                updateIpAddress(vmMaster, item);
                return (T) gr.save(item);
            }
        }.runAsSystem(tenantUuid);
    }

    private ProxmoxHost deleteHost(Identifiable item, CanAssignToTenant removingParent, String tenantUuid) {
        ProxmoxHost host = (ProxmoxHost) item;
        try {
            // A host not ready for deletion is flagged NOT_FOUND with a fresh updated time and
            // stored, and that stored copy is returned.
            if (!isVidReadyForDeleting(host, removingParent, tenantUuid)) {
                host.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                host.setUpdated(DatetimeUtils.getCurrentDatetime());
                ProxmoxHost saved = gr.save(host);
                logChildItemDeletedFailed(host, removingParent, tenantUuid);
                return saved;
            }
            return new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    List<Identifiable> itemsDeletedFail = new ArrayList<>();
                    // Networks go first, then VMs, each with this host as the removing parent;
                    // their results are collected in one list.
                    List<Network> networks = gr.getMultipleByAttribute(Network.class, null, "host", host);
                    itemsDeletedFail.addAll(deleteList(networks, host, tenantUuid, deleteNetworkFunction));
                    List<VirtualMachine> vms = gr.getMultipleByAttribute(VirtualMachine.class, null, "host", host);
                    itemsDeletedFail.addAll(deleteList(vms, host, tenantUuid, deleteVmFunction));
                    // The host is removed only when the lists returned for networks and VMs are
                    // both empty; otherwise the host is returned and kept.
                    if (CollectionUtils.isNullOrEmpty(itemsDeletedFail)) {
                        // Storages are detached before the host is removed so that no storage
                        // keeps a link to it; a storage left with no hosts is deleted.
                        detachHostStorages(host, tenantUuid);
                        return removeLocalItem(host, removingParent, tenantUuid);
                    } else {
                        return (T) host;
                    }
                }
            }.runAsSystem(tenantUuid);
        } catch (Throwable t) {
            // Any failure is reported and the host is returned unchanged instead of being thrown.
            alerter.error(t);
            return host;
        }
    }

    private ProxmoxPool deletePool(Identifiable item, CanAssignToTenant removingParent, String tenantUuid) {
        ProxmoxPool pool = (ProxmoxPool) item;
        try {
            // Pools have no dependent rows here, so a ready pool is removed directly and one that
            // is not ready is flagged NOT_FOUND and stored.
            if (!isVidReadyForDeleting(pool, removingParent, tenantUuid)) {
                pool.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                pool.setUpdated(DatetimeUtils.getCurrentDatetime());
                ProxmoxPool saved = gr.save(pool);
                logChildItemDeletedFailed(pool, removingParent, tenantUuid);
                return saved;
            }
            return new RunAsClosure() {
                @Override
                public <T> T execute() {
                    return  removeLocalItem(pool, removingParent, tenantUuid);
                }
            }.runAsSystem(tenantUuid);
        } catch (Exception e) {
            alerter.error(e);
            return pool;
        }
    }

    private ProxmoxCluster updateCluster(ProxmoxCluster item, String tenantUuid) throws Exception {
        String masterTenantVid = item.getMasterTenantVid();
        // The master cluster is read by the id decoded from the local row's masterTenantVid.
        ProxmoxCluster clusterMaster = gr.get(ProxmoxCluster.class, InventoryTypeService.getIdFromVid(masterTenantVid));

        // For an existing local cluster saveItem runs first and its result is not used, so both
        // existing and new clusters continue below and get their discovery item relinked.
        if (item.getId() != null) {
            saveItem(item, clusterMaster, tenantUuid);
        }
        // The discovery item's vid is resolved outside the tenant run-as, because the local
        // discovery item is found by matching this master vid.
        String discoveryItemVid = clusterMaster.getDiscoveryItem() != null
                ? InventoryTypeService.toVid(gr.reattach(clusterMaster.getDiscoveryItem())) : null;

        return new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                // A master cluster with no discovery item leaves the local link as it was;
                // otherwise the link is set to whatever the lookup returns, null included.
                if (discoveryItemVid != null) {
                    item.setDiscoveryItem(gr.getSingleByAttribute(ProxmoxDiscoveryItem.class,
                            null, "masterTenantVid", discoveryItemVid));
                }
                return (T) gr.save(item);
            }
        }.runAsSystem(tenantUuid);
    }

    private ProxmoxCluster deleteCluster(Identifiable item, CanAssignToTenant removingParent, String tenantUuid) {
        ProxmoxCluster cluster = (ProxmoxCluster) item;
        try {
            // A cluster not ready for deletion is flagged NOT_FOUND with a new updated time and
            // stored, and that stored copy is returned.
            if (!isVidReadyForDeleting(cluster, removingParent, tenantUuid)) {
                cluster.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                cluster.setUpdated(DatetimeUtils.getCurrentDatetime());
                ProxmoxCluster saved = gr.save(cluster);
                logChildItemDeletedFailed(cluster, removingParent, tenantUuid);
                return saved;
            }
            return new RunAsClosure() {
                @Override
                public <T> T execute() {
                    // Each host of the cluster is deleted through deleteHostFunction, which in
                    // turn handles its networks, VMs and storages.
                    List<ProxmoxHost> hosts = gr.getMultipleByAttribute(ProxmoxHost.class, null, "cluster", cluster);
                    List<Identifiable> itemsDeletedFail = deleteList(hosts, cluster, tenantUuid, deleteHostFunction);
                    // The cluster is removed only when deleteList returned an empty list for its
                    // hosts; otherwise it stays and is returned.
                    return CollectionUtils.isNullOrEmpty(itemsDeletedFail) ? removeLocalItem(cluster, removingParent, tenantUuid) : (T) cluster;
                }
            }.runAsSystem(tenantUuid);
        } catch (Throwable t) {
            alerter.error(t);
            return cluster;
        }
    }

    private Network deleteNetwork(Identifiable item, CanAssignToTenant removingParent, String tenantUuid) {
        Network network = (Network) item;
        try {
            // Networks use their own readiness check, isNetworkReadyForDeleting, unlike the other
            // item types, which share isVidReadyForDeleting.
            if (!isNetworkReadyForDeleting(network, removingParent, tenantUuid)) {
                network.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                network.setUpdated(DatetimeUtils.getCurrentDatetime());
                Network saved = gr.save(network);
                logChildItemDeletedFailed(network, removingParent, tenantUuid);
                return saved;
            }
            return new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    // NICs that reference the network are removed before the network itself so
                    // none is left pointing at it.
                    removeByParentObject(VirtualNic.class, tenantUuid, "network", network);
                    return removeLocalItem(network, removingParent, tenantUuid);
                }
            }.runAsSystem(tenantUuid);
        } catch (Throwable t) {
            alerter.error(t);
            return network;
        }
    }

    private ProxmoxStorage deleteStorage(Identifiable item, CanAssignToTenant removingParent, String tenantUuid) {
        ProxmoxStorage storage = (ProxmoxStorage) item;
        try {
            // Reached from detachHostAndDeleteUnusedStorages once a storage has lost its last
            // host, through deleteStorageFunction with a null removing parent.
            if (!isVidReadyForDeleting(storage, removingParent, tenantUuid)) {
                storage.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                storage.setUpdated(DatetimeUtils.getCurrentDatetime());
                ProxmoxStorage saved = gr.save(storage);
                logChildItemDeletedFailed(storage, removingParent, tenantUuid);
                return saved;
            }
            return new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    // Disks placed on the storage are removed before the storage itself.
                    removeByParentObject(VirtualDisk.class, tenantUuid, "storage", storage);
                    return removeLocalItem(storage, removingParent, tenantUuid);
                }
            }.runAsSystem(tenantUuid);
        } catch (Throwable t) {
            alerter.error(t);
            return storage;
        }
    }

    @Override
    protected void scanForVm(com.company.product.services.hypervisor.interfaces.VirtualMachine vmItem, String tenantUuid) throws Exception {
        VirtualMachine vm = (VirtualMachine) vmItem;
        // The master VM is re-read by id, so the child scans compare against the master's current
        // NICs and disks.
        VirtualMachine vmMaster = gr.get(VirtualMachine.class, InventoryTypeService.getIdFromVid(vm.getMasterTenantVid()));
        // NICs are scanned before disks; the two scans share no state and each runs its own tenant
        // run-as.
        scanVirtualNics(vm, vmMaster, tenantUuid);
        scanVirtualDisks(vm, vmMaster, tenantUuid);
    }

    private void scanVirtualNics(VirtualMachine vm, VirtualMachine vmMaster, String tenantUuid) throws Exception {
        List<VirtualNic> virtualNicMasters = gr.getMultipleByAttribute(VirtualNic.class, null, "installedInVm", vmMaster);
        // With no master NICs, every local NIC of the VM is removed and nothing else is done.
        if (CollectionUtils.isNullOrEmpty(virtualNicMasters)) {
            removeByParentObject(VirtualNic.class, tenantUuid, "installedInVm", vm);
            return;
        }
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                List<VirtualNic> vnList = new ArrayList<>();
                List<String> vids = new ArrayList<>();
                // olds holds the local NICs of this VM; each one is either matched to a master NIC
                // by master vid or removed at the end.
                List<VirtualNic> olds = gr.getMultipleByAttribute(VirtualNic.class, null, "installedInVm", vm);
                for (VirtualNic vnMaster : virtualNicMasters) {
                    String masterVid = InventoryTypeService.toVid(vnMaster);
                    Optional<VirtualNic> findOne = findOldOne(olds, masterVid);
                    // Example: master NICs N1 and N2 with local copies of N1 and N3; the N1 copy
                    // is updated, N2 is cloned onto the VM, and the N3 copy is removed by
                    // findRemoves.
                    VirtualNic vn = findOne.isPresent() ?
                            findOne.get().updateItem(vnMaster) :
                            vnMaster.cloneInstance(masterVid).setInstalledInVm(vm);
                    // A master NIC with no network leaves vn's network as updateItem or
                    // cloneInstance left it; otherwise the local network with the matching
                    // masterTenantVid is set, which can be null.
                    if (vnMaster.getNetwork() != null) {
                        Network network = gr.getSingleByAttribute(Network.class, null, "masterTenantVid",
                                InventoryTypeService.toVid(vnMaster.getNetwork()));
                        vn.setNetwork(network);
                    }
                    vnList.add(vn);
                    vids.add(masterVid);
                }
                // All kept and new NICs go to gr.save together, then the unmatched old ones are
                // handed to gr.remove.
                gr.save(vnList);
                gr.remove(findRemoves(olds, vids));
                return null;
            }
        }.runAsSystem(tenantUuid);
    }

    private void scanVirtualDisks(VirtualMachine vm, VirtualMachine vmMaster, String tenantUuid) throws Exception {
        List<VirtualDisk> virtualDiskMasters = gr.getMultipleByAttribute(VirtualDisk.class, null, "installedInVm", vmMaster);
        // With no master disks, every local disk of the VM is removed and the scan stops.
        if (CollectionUtils.isNullOrEmpty(virtualDiskMasters)) {
            removeByParentObject(VirtualDisk.class, tenantUuid, "installedInVm", vm);
            return;
        }
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                List<VirtualDisk> vdList = new ArrayList<>();
                List<String> vids = new ArrayList<>();
                List<VirtualDisk> olds = gr.getMultipleByAttribute(VirtualDisk.class, null, "installedInVm", vm);
                for (VirtualDisk vdMaster : virtualDiskMasters) {
                    String masterVid = InventoryTypeService.toVid(vdMaster);
                    Optional<VirtualDisk> findOne = findOldOne(olds, masterVid);
                    // A master disk without storage gives a null storageVid, and that null is
                    // still used in the lookup below.
                    String storageVid = vdMaster.getStorage() != null ?
                            InventoryTypeService.toVid(vdMaster.getStorage()) : null;
                    ProxmoxStorage storage = gr.getSingleByAttribute(ProxmoxStorage.class, null,
                            "masterTenantVid", storageVid);
                    // The resolved storage is applied only to newly cloned disks; an existing
                    // local disk only gets updateItem from its master.
                    VirtualDisk vd = findOne.isPresent() ?
                            findOne.get().updateItem(vdMaster) :
                            vdMaster.cloneInstance(masterVid).setInstalledInVm(vm).setStorage(storage);
                    vdList.add(vd);
                    vids.add(masterVid);
                }
                // Matched and new disks are passed to gr.save together, then local disks whose
                // master vid is no longer listed are removed.
                gr.save(vdList);
                gr.remove(findRemoves(olds, vids));
                return null;
            }
        }.runAsSystem(tenantUuid);
    }

    @Override
    public VirtualMachine createVirtualMachineFromLocalToMaster(CreateVirtualMachineForMasterRequest request) throws Exception {
        // Works opposite to the scans: it reads a local VM by request id, with its IP list
        // initialized inside the read closure, and writes master copies of it and its children.
        VirtualMachine vmLocal = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                VirtualMachine virtualMachine = gr.get(VirtualMachine.class, request.getVmLocalId());
                gr.initialize(virtualMachine.getIpAddresses());
                return (T) gr.reattach(virtualMachine);
            }
        });

        VirtualMachine vmMaster = vmLocal.cloneInstance(null);
        // The master copy gets the full local IP list, or null when the local list is empty.
        updateIpAddress(vmLocal, vmMaster);
        vmMaster.setIsReplica(request.isReplica());

        // The local host's masterTenantVid names the master host, which is loaded by id in the
        // master run-as below.
        String hostVid = vmLocal.getHost() != null
                ? gr.reattach(vmLocal.getHost()).getMasterTenantVid() : null;

        // The master VM is stored before the disk and NIC loops, because each master disk and NIC
        // is attached to savedVm.
        VirtualMachine savedVm = new RunAsClosure() {
            @Override
            public <T> T execute() {
                if (hostVid != null) {
                    vmMaster.setHost(gr.get(ProxmoxHost.class, InventoryTypeService.getIdFromVid(hostVid)));
                }
                return (T) gr.save(vmMaster);
            }
        }.runAsMasterSystem();

        List<VirtualDisk> localDisks = gr.getMultipleByAttribute(VirtualDisk.class, null, "installedInVm", vmLocal);
        if (CollectionUtils.isNotNullAndNotEmpty(localDisks)) {
            for (VirtualDisk disk : localDisks) {
                VirtualDisk diskMaster = disk.cloneInstance(null);
                diskMaster.setInstalledInVm(savedVm);
                // A disk whose storage is missing or has no masterTenantVid throws
                // no-mapped-storage; disks are handled after the master VM has been stored.
                if (disk.getStorage() != null && disk.getStorage().getMasterTenantVid() != null) {
                    String storageMasterVid = disk.getStorage().getMasterTenantVid();
                    VirtualDisk savedDisk = new RunAsClosure() {
                        @Override
                        public <T> T execute() throws Exception {
                            ProxmoxStorage storageMaster = gr.get(ProxmoxStorage.class, InventoryTypeService.getIdFromVid(storageMasterVid));
                            // A mapped master vid whose storage row no longer exists ends the
                            // whole call with an exception naming the disk and vid.
                            if (storageMaster == null) {
                                throw new HypervisorTenantDiscoveryIntegrationException(
                                        Lang.get("services.mt.create.vm.from.local.disk.storage.not.found", disk.getName(), storageMasterVid));
                            }
                            diskMaster.setStorage(storageMaster);
                            return (T) gr.save(diskMaster);
                        }
                    }.runAsMasterSystem();
                    // The local disk now points at its new master copy through masterTenantVid,
                    // the same link the scan methods match on.
                    disk.setMasterTenantVid(InventoryTypeService.toVid(savedDisk));
                } else {
                    throw new HypervisorTenantDiscoveryIntegrationException(
                            Lang.get("services.mt.create.vm.from.local.disk.no.mapped.storage", disk.getName()));
                }
            }
            // The local disks are stored once, after the loop, carrying their new master vids.
            gr.save(localDisks);
        }

        List<VirtualNic> localNics = gr.getMultipleByAttribute(VirtualNic.class, null, "installedInVm", vmLocal);
        if (CollectionUtils.isNotNullAndNotEmpty(localNics)) {
            for (VirtualNic nic : localNics) {
                VirtualNic nicMaster = nic.cloneInstance(null);
                nicMaster.setInstalledInVm(savedVm);

                // A NIC's network is optional: no local network, or one without a masterTenantVid,
                // gives a master NIC with a null network instead of an error.
                String networkVid = nic.getNetwork() != null
                        ? gr.reattach(nic.getNetwork()).getMasterTenantVid() : null;

                VirtualNic savedNic = new RunAsClosure() {
                    @Override
                    public <T> T execute() {
                        nicMaster.setNetwork(networkVid != null
                                ? gr.get(Network.class, InventoryTypeService.getIdFromVid(networkVid)) : null);
                        return (T) gr.save(nicMaster);
                    }
                }.runAsMasterSystem();
                nic.setMasterTenantVid(InventoryTypeService.toVid(savedNic));
            }
            gr.save(localNics);
        }

        // The local VM is linked to its master copy only after all disks and NICs are done.
        vmLocal.setMasterTenantVid(InventoryTypeService.toVid(savedVm));
        return gr.save(vmLocal);
    }

    @Override
    protected void deleteVmMaster(com.company.product.services.hypervisor.interfaces.VirtualMachine vm) {
        // Disks and NICs that reference the master VM go before the VM.
        gr.removeByAttribute(VirtualDisk.class, null, "installedInVm", vm);
        gr.removeByAttribute(VirtualNic.class, null, "installedInVm", vm);
        gr.remove(vm);
    }

    @Override
    protected ApiConstants.INVENTORY_VIEW_TYPE getViewType() {
        return ApiConstants.INVENTORY_VIEW_TYPE.PROXMOX_VIRTUAL_ENVIRONMENT;
    }

    @Override
    protected void addNodeTo(Identifiable item, List children) throws HypervisorTenantDiscoveryIntegrationException {
        // Clusters get their hosts as children, hosts get their VMs, pools get an empty list and
        // VMs get null; any other type reaches throwClassTypeNotSupported.
        if (item instanceof ProxmoxHost) {
            children.add(createHost((ProxmoxHost) item));
        } else if (item instanceof ProxmoxCluster) {
            children.add(createClusterNode((ProxmoxCluster) item));
        } else if (item instanceof VirtualMachine) {
            children.add(createVM((VirtualMachine) item));
        } else if (item instanceof ProxmoxPool) {
            children.add(createPool((ProxmoxPool) item));
        } else {
            throwClassTypeNotSupported(item, "services.mt.refresh.inventory.error.at.add.vm.node");
        }
    }

    @Override
    protected void calculateUpdatingNode(Object object, Map node, Set<String> ancestorExcludeVids) throws HypervisorTenantDiscoveryIntegrationException {
        // VMs are not handled here, so a VM reaching this method takes the unsupported-type path;
        // pools are accepted but have nothing to refresh.
        if (object instanceof ProxmoxHost) {
            calculateHostNode((ProxmoxHost) object, node, ancestorExcludeVids);
        } else if (object instanceof ProxmoxCluster) {
            calculateClusterNode((ProxmoxCluster) object, node, ancestorExcludeVids);
        } else if (object instanceof ProxmoxPool) {
            calculatePoolNode((ProxmoxPool) object, node, ancestorExcludeVids);
        } else {
            throwClassTypeNotSupported(object, "services.mt.refresh.inventory.error.at.calculating.vm.node");
        }
    }

    private Map createClusterNode(ProxmoxCluster clusterMaster) throws HypervisorTenantDiscoveryIntegrationException {
        // The node is keyed by the cluster's vid and gets the cluster's hosts as children.
        return createNode(InventoryTypeService.toVid(clusterMaster), getAllChildrenOfCluster(clusterMaster));
    }

    private void calculateClusterNode(ProxmoxCluster clusterMaster, Map node, Set<String> ancestorExcludeVids) throws HypervisorTenantDiscoveryIntegrationException {
        // Recomputes the cluster's children and hands them to processRefreshing with the node and
        // the excluded ancestor vids.
        processRefreshing(getAllChildrenOfCluster(clusterMaster), node, ancestorExcludeVids);
    }

    private List<Identifiable> getAllChildrenOfCluster(ProxmoxCluster clusterMaster) throws HypervisorTenantDiscoveryIntegrationException {
        try {
            List<Identifiable> allChildren = new ArrayList<>();
            // Only the hosts from hostService.getByCluster count as cluster children.
            allChildren.addAll(hostService.getByCluster(clusterMaster));
            return allChildren;
        } catch (Throwable t) {
            alerter.l7error("services.mt.refresh.inventory.error.at.proxmox.cluster", InventoryTypeService.toVid(clusterMaster));
            throw new HypervisorTenantDiscoveryIntegrationException(t);
        }
    }

    private Map createHost(ProxmoxHost hostMaster) throws HypervisorTenantDiscoveryIntegrationException {
        // The node is keyed by the host's vid and gets the host's VMs as children.
        return createNode(InventoryTypeService.toVid(hostMaster), getAllChildrenOfHost(hostMaster));
    }

    private Map createPool(ProxmoxPool poolMaster) throws HypervisorTenantDiscoveryIntegrationException {
        // A pool node gets an empty children list, whereas a VM node gets null.
        return createNode(InventoryTypeService.toVid(poolMaster), new ArrayList<>());
    }

    private void calculatePoolNode(ProxmoxPool poolMaster, Map node, Set<String> ancestorExcludeVids) throws HypervisorTenantDiscoveryIntegrationException {
        // Pool nodes have no children to refresh.
    }

    private void calculateHostNode(ProxmoxHost hostMaster, Map node, Set<String> ancestorExcludeVids) throws HypervisorTenantDiscoveryIntegrationException {
        processRefreshing(getAllChildrenOfHost(hostMaster), node, ancestorExcludeVids);
    }

    private List<Identifiable> getAllChildrenOfHost(ProxmoxHost hostMaster) throws HypervisorTenantDiscoveryIntegrationException {
        try {
            List<Identifiable> allChildren = new ArrayList<>();
            // Only the VMs from virtualMachineService.getByHost count as host children.
            allChildren.addAll(virtualMachineService.getByHost(hostMaster));
            return allChildren;
        } catch (Throwable t) {
            alerter.l7error("services.mt.refresh.inventory.error.at.host", InventoryTypeService.toVid(hostMaster));
            throw new HypervisorTenantDiscoveryIntegrationException(t);
        }
    }

    private Map createVM(VirtualMachine vcMaster) throws HypervisorTenantDiscoveryIntegrationException {
        // VM nodes are leaves and get null for their children.
        return createNode(InventoryTypeService.toVid(vcMaster), null);
    }

    @Override
    public void validateInventoryExistInLocalTenant(ValidateTenantInfoDto res, List<Map> nodes, String tenantUuid) throws Exception {
        // Vids of discovery items already reported, so several nodes under one discovery item give
        // a single entry.
        Set<String> existedSet = new HashSet<>();
        for (Object node: nodes) {
            String vid = NodeUtils.getVid((Map) node);
            // Each node's master item is read; only items that implement DiscoveryItemAware yield
            // a discovery item, which is cast to ProxmoxDiscoveryItem.
            ProxmoxDiscoveryItem masterHost = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    Identifiable identifiable = (Identifiable) InventoryUtils.get(gr, vid);
                    if (identifiable instanceof DiscoveryItemAware) {
                        DiscoveryItem di = ((DiscoveryItemAware) identifiable).getDiscoveryItem();
                        return (T) gr.reattach((ProxmoxDiscoveryItem) di);
                    }
                    return null;
                }
            });
            // Nodes with no discovery item, or whose discovery item was already reported, are
            // skipped.
            if (masterHost != null && !existedSet.contains(InventoryTypeService.toVid(masterHost))) {
                String masterHostName = masterHost.getHost();
                String masterHostVidForCheck = InventoryTypeService.toVid(masterHost);
                boolean exist = new RunAsClosure() {
                    @Override
                    public <T> T execute() {
                        // Every local discovery item in the tenant is compared against the
                        // master's host name.
                        List<ProxmoxDiscoveryItem> discoveryItems = gr.getAll(ProxmoxDiscoveryItem.class);
                        if (!discoveryItems.isEmpty()) {
                            for (ProxmoxDiscoveryItem di : discoveryItems) {
                                // A master discovery item with a null host name never matches
                                // anything.
                                if (masterHostName != null && masterHostName.equals(di.getHost())) {
                                    // A local item with the same host name but a different
                                    // masterTenantVid counts as already present; one with a null
                                    // masterTenantVid also counts, since equals(null) is false.
                                    if (!masterHostVidForCheck.equals(di.getMasterTenantVid())) {
                                        return (T) Boolean.TRUE;
                                    }
                                }
                            }
                        }
                        return (T) Boolean.FALSE;
                    }
                }.runAsSystem(tenantUuid);
                if (exist) {
                    String masterHostVid = InventoryTypeService.toVid(masterHost);
                    // The failure names the master discovery item by vid and host so the caller
                    // can report the conflict.
                    res.addFailedAssignedExistInventory(new AssignedExistItemsDto(masterHostVid, masterHost.getHost()));
                    // Only reported vids are recorded; a discovery item that passed the check is
                    // checked again when a later node leads to it.
                    existedSet.add(masterHostVid);
                }
            }
        }
    }

    /**
     * Adapters that unpack a DeletedAssignedItem into the private delete methods; deleteItem and
     * deleteList receive them, so the delete methods are reached only through these fields.
     */
    private final Function<DeletedAssignedItem, Identifiable> deleteNetworkFunction = item -> deleteNetwork(item.getDeletedItem(), item.getRemovingParent(), item.getTenantUuid());
    private final Function<DeletedAssignedItem, Identifiable> deleteStorageFunction = item -> deleteStorage(item.getDeletedItem(), item.getRemovingParent(), item.getTenantUuid());
    private final Function<DeletedAssignedItem, Identifiable> deleteClusterFunction = item -> deleteCluster(item.getDeletedItem(), item.getRemovingParent(), item.getTenantUuid());
    private final Function<DeletedAssignedItem, Identifiable> deleteHostFunction = item -> deleteHost(item.getDeletedItem(), item.getRemovingParent(), item.getTenantUuid());
    private final Function<DeletedAssignedItem, Identifiable> deleteRpFunction = item -> deletePool(item.getDeletedItem(), item.getRemovingParent(), item.getTenantUuid());
    private final Function<DeletedAssignedItem, Identifiable> deleteVmFunction = item -> deleteVm(item.getDeletedItem(), item.getRemovingParent(), item.getTenantUuid());

    @Override
    protected void cleanTenantInventoryData(List<TreeNodeDto> trees, String tenantUuid) throws Exception {
        // All deletions for every tree run in one gr.write inside one tenant run-as.
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                gr.write(() -> {
                    for (TreeNodeDto tree : trees) {
                        List<String> logMastertenantVids = new ArrayList<>();
                        String diVid = tree.getVid();
                        // The tree's vid is a master discovery item vid; trees with no local
                        // discovery item linked to it are skipped.
                        ProxmoxDiscoveryItem di = gr.getSingleByAttribute(ProxmoxDiscoveryItem.class, null,
                                "masterTenantVid", diVid);
                        if (di == null) {
                            continue;
                        }

                        // Clusters and hosts are listed before any deletion, so these lists
                        // reflect the state at the start of this tree's pass.
                        List<ProxmoxCluster> clusters = gr.getMultipleByAttribute(ProxmoxCluster.class, null, "discoveryItem", di);
                        List<ProxmoxHost> hosts = gr.getMultipleByAttribute(ProxmoxHost.class, null, "discoveryItem", di);
                        // With no local hosts there are no VMs to look up, but its clusters and
                        // pools are still cleaned in this pass.
                        List<Long> hostIds = hosts.stream().map(item -> item.getId()).collect(Collectors.toList());
                        List<String> vmMastertenantVids = hosts.isEmpty() ? new ArrayList<>()
                                : virtualMachineService.getVmMastertenantVids(hostIds);
                        // VMs go first, then hosts, clusters and pools, so dependent rows are
                        // removed before the rows they hang under.
                        for (String vmMastertenantVid : vmMastertenantVids) {
                            // An item is deleted only when its master vid no longer appears
                            // anywhere in the tree.
                            if (!isExistNode(tree, vmMastertenantVid)) {
                                deleteItem(vmMastertenantVid, tenantUuid, VirtualMachine.class, deleteVmFunction);
                                logMastertenantVids.add(vmMastertenantVid);
                            }
                        }

                        for (ProxmoxHost host : hosts) {
                            // Deleting a host also deletes its remaining networks, VMs and storage
                            // links through deleteHost.
                            if (!isExistNode(tree, host.getMasterTenantVid())) {
                                deleteItem(host.getMasterTenantVid(), tenantUuid, ProxmoxHost.class, deleteHostFunction);
                                logMastertenantVids.add(host.getMasterTenantVid());
                            }
                        }

                        for (ProxmoxCluster cluster : clusters) {
                            if (!isExistNode(tree, cluster.getMasterTenantVid())) {
                                deleteItem(cluster.getMasterTenantVid(), tenantUuid, ProxmoxCluster.class, deleteClusterFunction);
                                logMastertenantVids.add(cluster.getMasterTenantVid());
                            }
                        }

                        List<ProxmoxPool> pools = gr.getMultipleByAttribute(ProxmoxPool.class, null, "discoveryItem", di);
                        for (ProxmoxPool pool : pools) {
                            if (!isExistNode(tree, pool.getMasterTenantVid())) {
                                deleteItem(pool.getMasterTenantVid(), tenantUuid, ProxmoxPool.class, deleteRpFunction);
                                logMastertenantVids.add(pool.getMasterTenantVid());
                            }
                        }
                        // The info log is written only when at least one item was deleted, and
                        // lists the deleted master vids joined with commas.
                        if (!logMastertenantVids.isEmpty()) {
                            alerter.l7info("services.mt.clean.inventories", tenantUuid, diVid, String.join(", ", logMastertenantVids));
                        }
                    }
                });
                return null;
            }
        }.runAsSystem(tenantUuid);
    }

    private ProxmoxHost updateHost(ProxmoxHost item, String tenantUuid) throws Exception {
        String masterTenantVid = item.getMasterTenantVid();
        // The master host is read by the id decoded from the local row's masterTenantVid.
        ProxmoxHost hostMaster = gr.get(ProxmoxHost.class, InventoryTypeService.getIdFromVid(masterTenantVid));

        // An existing local host returns straight from saveItem, so its discovery item and cluster
        // links are not touched here, unlike updateCluster.
        if (item.getId() != null) {
            return saveItem(item, hostMaster, tenantUuid);
        }
        // The cluster's master vid is needed both to pick where the discovery item comes from and
        // to find the local cluster.
        String clusterVid = hostMaster.getCluster() != null
                ? InventoryTypeService.toVid(gr.reattach(hostMaster.getCluster())) : null;
        final String discoveryItemVid = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                // A clustered host takes the discovery item of its cluster; a standalone host
                // takes its own.
                if (clusterVid != null) {
                    ProxmoxCluster cluster = gr.reattach(hostMaster.getCluster());
                    return (T) InventoryTypeService.toVid(gr.reattach(cluster.getDiscoveryItem()));
                } else {
                    return (T) InventoryTypeService.toVid(gr.reattach(hostMaster.getDiscoveryItem()));
                }
            }
        });
        return new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                // A null discovery item vid leaves the link unset; otherwise it is set to the
                // lookup result, null included.
                if (discoveryItemVid != null) {
                    item.setDiscoveryItem(gr.getSingleByAttribute(ProxmoxDiscoveryItem.class, null, "masterTenantVid", discoveryItemVid));
                }
                if (clusterVid != null) {
                    ProxmoxCluster localCluster = gr.getSingleByAttribute(ProxmoxCluster.class,
                            null, "masterTenantVid", clusterVid);
                    // The cluster is set even when no local cluster matches, and that case is
                    // logged as a warning with both vids.
                    item.setCluster(localCluster);
                    if (localCluster == null) {
                        alerter.l7warn("services.mt.no.data.error", ProxmoxHost.class.getSimpleName(), masterTenantVid, clusterVid);
                    }
                }
                return (T) gr.save(item);
            }
        }.runAsSystem(tenantUuid);
    }

    private ProxmoxPool updatePool(ProxmoxPool pool, String tenantUuid) throws Exception {
        String masterTenantVid = pool.getMasterTenantVid();
        ProxmoxPool poolMaster = gr.get(ProxmoxPool.class, InventoryTypeService.getIdFromVid(masterTenantVid));
        // An existing local pool is updated through saveItem against its master; a new one is
        // stored as it came with the node.
        if (pool.getId() != null) {
            return saveItem(pool, poolMaster, tenantUuid);
        }
        return new RunAsClosure() {
            @Override
            public <T> T execute() {
                return (T) gr.save(pool);
            }
        }.runAsSystem(tenantUuid);
    }

    private void scanForHost(ProxmoxHost host, String tenantUuid) throws Exception {
        // The master host is re-read by id from the local host's masterTenantVid.
        ProxmoxHost hostMaster = gr.get(ProxmoxHost.class, InventoryTypeService.getIdFromVid(host.getMasterTenantVid()));
        // Networks are scanned before storages; both take the local host as returned by
        // updateHost.
        scanNetworkFromHost(host, hostMaster, tenantUuid);
        scanStorageFromHost(host, hostMaster, tenantUuid);
    }

    private void scanNetworkFromHost(ProxmoxHost host, ProxmoxHost hostMaster, String tenantUuid) throws Exception {
        List<Network> networkMasters = gr.getMultipleByAttribute(Network.class, null, "host", hostMaster);
        // With no master networks, every local network of the host is deleted through
        // deleteNetworkFunction with a null removing parent.
        if (CollectionUtils.isNullOrEmpty(networkMasters)) {
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    List<Network> removes = gr.getMultipleByAttribute(Network.class, null, "host", host);
                    deleteList(removes, null, tenantUuid, deleteNetworkFunction);
                    return null;
                }
            }.runAsSystem(tenantUuid);
            return;
        }

        new RunAsClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                List<Network> networkList = new ArrayList<>();
                List<String> vids = new ArrayList<>();
                List<Network> olds = gr.getMultipleByAttribute(Network.class, null, "host", host);
                for (Network networkMaster : networkMasters) {
                    String masterVid = InventoryTypeService.toVid(networkMaster);
                    Optional<Network> findOne = findOldOne(olds, masterVid);
                    // A local network matched by master vid is updated in place; an unmatched
                    // master network is cloned with its vid and placed on this host.
                    Network network = findOne.isPresent() ?
                            findOne.get().updateItem(networkMaster) :
                            networkMaster.cloneInstance(masterVid).setHost(host);
                    networkList.add(network);
                    vids.add(masterVid);
                }
                gr.save(networkList);
                // Networks that no longer have a master go through deleteList instead of
                // gr.remove, so their NICs are removed and the readiness check still applies.
                List<Network> removes = findRemoves(olds, vids);
                deleteList(removes, null, tenantUuid, deleteNetworkFunction);
                return null;
            }
        }.runAsSystem(tenantUuid);
    }

    private void scanStorageFromHost(ProxmoxHost host, ProxmoxHost hostMaster, String tenantUuid) throws Exception {
        // Storages can be shared by several hosts, so master storages are found through the hosts
        // collection rather than a single host field.
        List<ProxmoxStorage> storageMasters = gr.getMultipleByAttribute(ProxmoxStorage.class, null,
                "hosts.id", hostMaster.getId());
        // With no master storages, this host is detached from each of its local storages, and any
        // storage left with no host is deleted.
        if (CollectionUtils.isNullOrEmpty(storageMasters)) {
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    detachHostStorages(host, tenantUuid);
                    return null;
                }
            }.runAsSystem(tenantUuid);
            return;
        }

        // For each master storage id, the master vids of the hosts it is attached to; this is read
        // before the tenant run-as and used to decide which orphans may be adopted.
        final Map<Long, Set<String>> masterHostVidsByStorage = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                Map<Long, Set<String>> result = new HashMap<>();
                for (ProxmoxStorage storageMaster : storageMasters) {
                    ProxmoxStorage attached = gr.reattach(storageMaster);
                    gr.initialize(attached.getHosts());
                    // A master storage with no hosts maps to an empty set, so only local orphans
                    // with no hosts qualify for it.
                    Set<String> hostVids = CollectionUtils.isNullOrEmpty(attached.getHosts()) ? new HashSet<>()
                            : attached.getHosts().stream().map(InventoryTypeService::toVid).collect(Collectors.toSet());
                    result.put(storageMaster.getId(), hostVids);
                }
                return (T) result;
            }
        });

        new RunAsClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                gr.write(() -> {
                    List<ProxmoxStorage> storageList = new ArrayList<>();
                    List<String> vids = new ArrayList<>();
                    // Storages linked to this host before the scan; those not matched below get
                    // detached at the end.
                    List<ProxmoxStorage> oldsForHost = gr.getMultipleByAttribute(ProxmoxStorage.class, null,
                            "hosts.id", host.getId());
                    for (ProxmoxStorage storageMaster : storageMasters) {
                        String masterVid = InventoryTypeService.toVid(storageMaster);
                        // Local rows already tied to this master storage; there can be more than
                        // one.
                        List<ProxmoxStorage> sameMasterVid = gr.getMultipleByAttribute(ProxmoxStorage.class, null,
                                "masterTenantVid", masterVid);
                        Set<String> masterHostVids = masterHostVidsByStorage.get(storageMaster.getId());
                        // Orphans are local rows with no master vid but the same uuid; with master
                        // hosts {H1, H2}, an orphan on a host with master vid H1 is adopted, while
                        // one on H3 is not.
                        List<ProxmoxStorage> sameUuidOrphans = gr.getMultipleByAttribute(ProxmoxStorage.class, null,
                                        "uuid", storageMaster.getUuid())
                                .stream()
                                .filter(s -> s.getMasterTenantVid() == null)
                                .filter(s -> isOrphanOf(s, masterHostVids))
                                .collect(Collectors.toList());
                        List<ProxmoxStorage> sameStorage = new ArrayList<>(sameMasterVid);
                        for (ProxmoxStorage orphan : sameUuidOrphans) {
                            // An orphan is added only if no row with the same id is already in the
                            // candidate list.
                            if (sameStorage.stream().noneMatch(s -> s.getId().equals(orphan.getId()))) {
                                sameStorage.add(orphan);
                            }
                        }
                        // Reduces the candidates to one local row, or a fresh clone when there
                        // were none.
                        ProxmoxStorage storage = mergeDuplicateStorages(sameStorage, storageMaster, masterVid, tenantUuid);

                        List<ProxmoxHost> hosts;
                        // A stored row is reattached so its live host list is edited; a new clone
                        // gets a fresh list so the changes below apply to it.
                        if (storage.getId() != null) {
                            storage = gr.reattach(storage);
                            gr.initialize(storage.getHosts());
                            hosts = storage.getHosts();
                        } else {
                            hosts = new ArrayList<>();
                            storage.setHosts(hosts);
                        }
                        // Hosts with no masterTenantVid are dropped from the storage, then this
                        // host is added if no host with its id is there.
                        hosts.removeIf(h -> h.getMasterTenantVid() == null);
                        if (hosts.stream().noneMatch(h -> h.getId().equals(host.getId()))) {
                            hosts.add(host);
                        }
                        // The cluster is filled from the host only when the storage has none; an
                        // existing cluster link is left as it is.
                        if (storage.getCluster() == null) {
                            ProxmoxHost reattachedHost = gr.reattach(host);
                            ProxmoxCluster hostCluster = reattachedHost.getCluster();
                            if (hostCluster != null) {
                                storage.setCluster(hostCluster);
                            }
                        }

                        storageList.add(storage);
                        vids.add(masterVid);
                    }
                    gr.save(storageList);
                    // Storages this host used to reach whose master vid did not appear in this
                    // scan lose the host, and are deleted if that was their last host.
                    List<ProxmoxStorage> staleForHost = findRemoves(oldsForHost, vids);
                    detachHostAndDeleteUnusedStorages(staleForHost, host, tenantUuid);
                });
                return null;
            }
        }.runAsSystem(tenantUuid);
    }

    /**
     * True if the local storage has no hosts, or if every host it references
     * has a {@code masterTenantVid} contained in {@code masterHostVids}.
     */
    boolean isOrphanOf(ProxmoxStorage orphan, Set<String> masterHostVids) {
        // The hosts are initialized before the check; any host without a masterTenantVid makes the
        // result false.
        gr.initialize(orphan.getHosts());
        return CollectionUtils.isNullOrEmpty(orphan.getHosts())
                || orphan.getHosts().stream()
                .allMatch(h -> h.getMasterTenantVid() != null && masterHostVids.contains(h.getMasterTenantVid()));
    }

    /**
     * Returns a single local {@code ProxmoxStorage} for a master storage. With
     * no locals a clone of the master is returned. Otherwise a canonical row is
     * picked (rows that already have a {@code masterTenantVid} first, then the
     * lowest id); the hosts and disks of all other rows in {@code locals} are
     * moved onto it and those rows are deleted. The canonical row is updated
     * from {@code storageMaster}.
     */
    ProxmoxStorage mergeDuplicateStorages(List<ProxmoxStorage> locals, ProxmoxStorage storageMaster,
                                          String masterVid, String tenantUuid) {
        // The clone returned here has no id yet, which is how scanStorageFromHost tells it apart
        // from a stored row.
        if (CollectionUtils.isNullOrEmpty(locals)) {
            return storageMaster.cloneInstance(masterVid);
        }
        // A single row only gets the master vid when it has none; a row already holding a vid
        // keeps it.
        if (locals.size() == 1) {
            ProxmoxStorage only = gr.reattach(locals.get(0));
            if (only.getMasterTenantVid() == null) {
                only.setMasterTenantVid(masterVid);
            }
            return only.updateItem(storageMaster);
        }

        // Sort: rows that already have a masterTenantVid first, then by lowest id.
        locals.sort((a, b) -> {
            boolean aHasVid = a.getMasterTenantVid() != null;
            boolean bHasVid = b.getMasterTenantVid() != null;
            if (aHasVid != bHasVid) return aHasVid ? -1 : 1;
            return Long.compare(a.getId(), b.getId());
        });
        // Example: rows (id 7, no vid), (id 3, vid X) and (id 5, vid X) sort to 3, 5, 7, so row 3
        // is canonical and rows 5 and 7 are merged into it.
        ProxmoxStorage canonical = gr.reattach(locals.get(0));
        // Claim the master vid on the canonical row before any duplicate is removed.
        if (canonical.getMasterTenantVid() == null) {
            canonical.setMasterTenantVid(masterVid);
        }
        gr.initialize(canonical.getHosts());
        List<ProxmoxHost> canonicalHosts = canonical.getHosts();
        // Host ids already on the canonical row; Set.add returns false for a repeat, so each host
        // is added at most once.
        Set<Long> canonicalHostIds = canonicalHosts.stream().map(ProxmoxHost::getId).collect(Collectors.toSet());

        for (int i = 1; i < locals.size(); i++) {
            ProxmoxStorage dup = gr.reattach(locals.get(i));
            gr.initialize(dup.getHosts());
            for (ProxmoxHost h : dup.getHosts()) {
                // Only hosts not yet on the canonical row are moved onto it.
                if (canonicalHostIds.add(h.getId())) {
                    canonicalHosts.add(h);
                }
            }
            // Re-point any disks living on this dup before it is deleted.
            List<VirtualDisk> disks = gr.getMultipleByAttribute(VirtualDisk.class, null, "storage", dup);
            for (VirtualDisk disk : disks) {
                disk.setStorage(canonical);
            }
            // Disks are passed to gr.save only when some were re-pointed.
            if (!disks.isEmpty()) {
                gr.save(disks);
            }
            // Clear the host links of the dup, then delete it.
            Long dupId = dup.getId();
            dup.getHosts().clear();
            // Flush so the changes reach the database before the next iteration.
            gr.saveAndFlush(dup);
            // The duplicate goes after its disks were moved and its host links cleared, so nothing
            // still points at it.
            gr.removeAndFlush(dup);
            // Each merge is logged with the tenant, master vid, removed id and kept id.
            alerter.l7info("proxmox.tenant.storage.merge.duplicate",
                    tenantUuid, masterVid, String.valueOf(dupId), String.valueOf(canonical.getId()));
        }
        // The canonical row takes the master's fields last, after all duplicates are merged into
        // it.
        return canonical.updateItem(storageMaster);
    }

    void detachHostStorages(ProxmoxHost host, String tenantUuid) throws Exception {
        gr.write(() -> {
            // Every local storage that lists this host is collected; used when the host has no
            // master storages or is being deleted.
            List<ProxmoxStorage> referencingHost = gr.getMultipleByAttribute(ProxmoxStorage.class,
                    null, "hosts.id", host.getId());
            detachHostAndDeleteUnusedStorages(referencingHost, host, tenantUuid);
        });
    }

    /**
     * Disconnect {@code host} from every storage in {@code storages}. Storages
     * that end up with no remaining hosts are deleted; the others are saved.
     */
    void detachHostAndDeleteUnusedStorages(List<ProxmoxStorage> storages, ProxmoxHost host,
                                           String tenantUuid) throws Exception {
        // A null or empty list does nothing and starts no write.
        if (CollectionUtils.isNullOrEmpty(storages)) {
            return;
        }
        gr.write(() -> {
            List<ProxmoxStorage> toDelete = new ArrayList<>();
            List<ProxmoxStorage> toSave = new ArrayList<>();
            for (ProxmoxStorage storageRaw : storages) {
                ProxmoxStorage storage = gr.reattach(storageRaw);
                gr.initialize(storage.getHosts());
                // The host is removed by id, so another object for the same host row is also
                // matched.
                storage.getHosts().removeIf(h -> h.getId().equals(host.getId()));
                // Example: a storage on hosts {A, B} losing A keeps {B} and is saved; one on only
                // {A} is left empty and deleted.
                if (storage.getHosts().isEmpty()) {
                    toDelete.add(storage);
                } else {
                    toSave.add(storage);
                }
            }
            if (!toSave.isEmpty()) {
                gr.save(toSave);
            }
            if (!toDelete.isEmpty()) {
                // Empty storages are deleted through deleteStorageFunction with a null removing
                // parent, which removes their disks first.
                deleteList(toDelete, null, tenantUuid, deleteStorageFunction);
            }
        });
    }

    private void updateIpAddress(VirtualMachine source, VirtualMachine target) {
        // The target gets the source's list; a null or empty source list leaves the target with
        // null rather than an empty list.
        if (CollectionUtils.isNotNullAndNotEmpty(source.getIpAddresses())) {
            target.setIpAddresses(source.getIpAddresses());
        } else {
            target.setIpAddresses(null);
        }
    }

    @Override
    public void updateInventories(Tenant tenant) throws HypervisorTenantDiscoveryIntegrationException {
        try {
            // Updating inventories here means only reconciling proxy transporters for the tenant.
            reconcileProxyTransporters(tenant);
        } catch (Throwable t) {
            // Any Throwable is logged with the tenant as prefix and rethrown wrapped in
            // HypervisorTenantDiscoveryIntegrationException.
            alerter.l7error(Options.prefixedBy(tenant), "services.mt.update.inventories.error");
            throw new HypervisorTenantDiscoveryIntegrationException(t);
        }
    }

}
