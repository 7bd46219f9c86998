package com.company.product.hypervisors.vmware.discovery.core.tenant;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.multitenancy.call.ValidateTenantInfoDto;
import com.company.product.api.services.multitenancy.dto.AssignedExistItemsDto;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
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
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.multitenancy.core.call.CreateVirtualMachineForMasterRequest;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Mirrors the VMware items that the master tenant assigns to a tenant (clusters, hosts with their
 * datastores and networks, resource pools and VMs) into the tenant's inventory, and removes them
 * when they are no longer assigned. A tenant copy knows its master by its masterTenantVid; the
 * datacenter and vCenter that hold an assigned host are copied with it.
 */
@Service
public class VmwareTenantDiscoveryIntegration extends AbstractHypervisorTenantDiscoveryIntegration {

    private static final String MASTER_VID = "masterTenantVid";

    /**
     * The resolver, also for the removal closures of this package.
     */
    @Autowired
    GenericResolver gr;

    /**
     * Removes a tenant VM (with its disks and NICs) for the removal closures and deleteList.
     */
    final Function<DeletedAssignedItem, Identifiable> deleteVmFunction =
            item -> deleteVm(item.getDeletedItem(), item.getRemovingParent(), item.getTenantUuid());

    private final Function<DeletedAssignedItem, Identifiable> deleteHostFunction =
            item -> deleteHost(item.getDeletedItem(), item.getRemovingParent(), item.getTenantUuid());

    private final Function<DeletedAssignedItem, Identifiable> deleteClusterFunction =
            item -> deleteCluster(item.getDeletedItem(), item.getRemovingParent(), item.getTenantUuid());

    private final Function<DeletedAssignedItem, Identifiable> deletePoolFunction =
            item -> deleteSimple(item.getDeletedItem(), item.getRemovingParent(), item.getTenantUuid());

    @Override
    protected void removeByParentObject(Class<?> clazz, String tenantUuid, String attribute, Object parent) throws Exception {
        super.removeByParentObject(clazz, tenantUuid, attribute, parent);
    }

    @Override
    protected List<Identifiable> deleteList(List<? extends Identifiable> items, CanAssignToTenant removingParent, String tenantUuid,
            Function<DeletedAssignedItem, Identifiable> deleteFunction) {
        return super.deleteList(items, removingParent, tenantUuid, deleteFunction);
    }

    @Override
    protected <T> T removeLocalItem(Identifiable item, CanAssignToTenant removingParent, String tenantUuid) {
        return super.removeLocalItem(item, removingParent, tenantUuid);
    }

    @Override
    protected void processingNode(TreeNodeDto node, TreeNodeDto oldNode, String tenantUuid) throws Exception {
        Identifiable nodeItem = node.getNode();
        if (nodeItem instanceof Cluster) {
            node.setNode(mirrorCluster(node.getVid(), tenantUuid));
        } else if (nodeItem instanceof EsxHost) {
            node.setNode(mirrorHost(node.getVid(), tenantUuid));
        } else if (nodeItem instanceof ResourcePool) {
            node.setNode(mirrorPool(node.getVid(), tenantUuid));
        } else if (nodeItem instanceof VirtualMachine) {
            try {
                VirtualMachine item = getItem(node.getVid(), VirtualMachine.class, tenantUuid);
                VirtualMachine vm = updateVm(item != null ? item : new VirtualMachine().setMasterTenantVid(node.getVid()), tenantUuid);
                scanForVm(vm, tenantUuid);
                node.setNode(vm);
            } catch (Throwable t) {
                alerter.l7error("services.mt.assigned.error.at.virtual.machine", new Object[] { node.getVid(), tenantUuid });
                setVmInAccessible(node.getVid(), tenantUuid, "services.mt.error.at.virtual.machine.set.inaccessible");
            }
        } else {
            throw new FeatureNotSupportedException(Lang.get("services.mt.assigned.error.at.processing.node", nodeItem.getClass(),
                    nodeItem.getId(), nodeItem.getName(), tenantUuid));
        }
    }

    @Override
    protected Class getDiscoverItemClass() {
        return VmwareDiscoveryItem.class;
    }

    @Override
    protected Class getVirtualMachineClass() {
        return VirtualMachine.class;
    }

    @Override
    protected CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.VMWARE;
    }

    @Override
    protected void deleteNode(String masterVid, String tenantUuid) throws Exception {
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(masterVid);
        Class<?> clazz = typeInfo == null ? null : typeInfo.getClazz();
        if (VirtualMachine.class.equals(clazz)) {
            deleteItem(masterVid, tenantUuid, VirtualMachine.class, deleteVmFunction);
        } else if (EsxHost.class.equals(clazz)) {
            deleteItem(masterVid, tenantUuid, EsxHost.class, deleteHostFunction);
        } else if (Cluster.class.equals(clazz)) {
            deleteItem(masterVid, tenantUuid, Cluster.class, deleteClusterFunction);
        } else if (ResourcePool.class.equals(clazz)) {
            deleteItem(masterVid, tenantUuid, ResourcePool.class, deletePoolFunction);
        } else {
            throw new FeatureNotSupportedException(Lang.get("services.mt.assigned.error.at.delete.node", masterVid, tenantUuid));
        }
    }

    /**
     * VMware items are not held by transporters of the tenant, so nothing else pins them.
     */
    @Override
    protected List<String> getVmVidInUsedInOtherPlaces() {
        return new ArrayList<>();
    }

    @Override
    protected AbstractEvent createEvent(DiscoveryItem localDi, Integer secondsSpent) {
        VmwareDiscoveryItem di = (VmwareDiscoveryItem) localDi;
        DiscoveryItemEventInfo info = new DiscoveryItemEventInfo();
        info.setItemType(VmwareDiscoveryItem.TYPE.VC.equals(di.getType()) ? Lang.toKey("name.vmware.vcenter") : Lang.toKey("name.vmware.esx"))
                .setName(di.getHost())
                .setTitle(Lang.toKey("name.vmware"));
        if (secondsSpent != null) {
            return new DiscoveryItemUpdatedEvent(info, secondsSpent, di, di.getStateInfo().getChangeStatus().createIsPending());
        }
        return new DiscoveryItemUpdateStartedEvent(info);
    }

    // ---- mirroring

    private <T> T master(Class<T> clazz, String masterVid) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <R> R execute() {
                return (R) gr.get(clazz, InventoryTypeService.getIdFromVid(masterVid));
            }
        });
    }

    private String vidOf(Identifiable item) throws Exception {
        if (item == null) {
            return null;
        }
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <R> R execute() {
                return (R) InventoryTypeService.toVid(gr.reattach(item));
            }
        });
    }

    /**
     * The tenant copy of the master vCenter, made when missing; null for no vCenter.
     */
    private VirtualCenter localVirtualCenter(String vcVid, VmwareDiscoveryItem localDi) {
        if (vcVid == null) {
            return null;
        }
        VirtualCenter local = gr.getSingleByAttribute(VirtualCenter.class, null, MASTER_VID, vcVid);
        if (local == null) {
            VirtualCenter master = gr.get(VirtualCenter.class, InventoryTypeService.getIdFromVid(vcVid));
            local = new VirtualCenter()
                    .setMasterTenantVid(vcVid)
                    .setDiscoveryItem(localDi)
                    .setMorId(master.getMorId())
                    .setUuid(master.getUuid())
                    .setName(master.getName())
                    .setInstanceUuid(master.getInstanceUuid())
                    .setVersion(master.getVersion())
                    .setAdded(DatetimeUtils.getCurrentDatetime())
                    .setUpdated(DatetimeUtils.getCurrentDatetime());
            local = gr.save(local);
        }
        return local;
    }

    /**
     * The tenant copy of the master datacenter, made when missing.
     */
    private Datacenter localDatacenter(String dcVid, VmwareDiscoveryItem localDi, VirtualCenter localVc) {
        Datacenter local = gr.getSingleByAttribute(Datacenter.class, null, MASTER_VID, dcVid);
        Datacenter master = gr.get(Datacenter.class, InventoryTypeService.getIdFromVid(dcVid));
        if (local == null) {
            local = new Datacenter().setMasterTenantVid(dcVid).setAdded(DatetimeUtils.getCurrentDatetime());
        }
        local.setDiscoveryItem(localDi)
                .setVirtualCenter(localVc)
                .setMorId(master.getMorId())
                .setUuid(master.getUuid())
                .setName(master.getName())
                .setUpdated(DatetimeUtils.getCurrentDatetime());
        local.setCondition(master.getCondition());
        return gr.save(local);
    }

    /**
     * The vids, in the master tenant, of the datacenter, vCenter and discovery item of an item.
     */
    private String[] parentVids(Datacenter masterDatacenter) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <R> R execute() {
                Datacenter dc = gr.reattach(masterDatacenter);
                return (R) new String[] {
                        InventoryTypeService.toVid(dc),
                        dc.getVirtualCenter() == null ? null : InventoryTypeService.toVid(dc.getVirtualCenter()),
                        InventoryTypeService.toVid(dc.getDiscoveryItem()) };
            }
        });
    }

    private Datacenter ensureDatacenter(Datacenter masterDatacenter, String tenantUuid) throws Exception {
        String[] vids = parentVids(masterDatacenter);
        return new RunAsClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() {
                VmwareDiscoveryItem localDi = gr.getSingleByAttribute(VmwareDiscoveryItem.class, null, MASTER_VID, vids[2]);
                VirtualCenter localVc = localVirtualCenter(vids[1], localDi);
                return (T) localDatacenter(vids[0], localDi, localVc);
            }
        }.runAsSystem(tenantUuid);
    }

    private Cluster mirrorCluster(String masterVid, String tenantUuid) throws Exception {
        Cluster master = master(Cluster.class, masterVid);
        Datacenter localDc = ensureDatacenter(master.getDatacenter(), tenantUuid);
        return new RunAsClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() {
                Cluster local = gr.getSingleByAttribute(Cluster.class, null, MASTER_VID, masterVid);
                if (local == null) {
                    local = new Cluster().setMasterTenantVid(masterVid).setAdded(DatetimeUtils.getCurrentDatetime());
                }
                local.setDatacenter(localDc)
                        .setMorId(master.getMorId())
                        .setUuid(master.getUuid())
                        .setName(master.getName())
                        .setUpdated(DatetimeUtils.getCurrentDatetime());
                local.setCondition(master.getCondition());
                return (T) gr.save(local);
            }
        }.runAsSystem(tenantUuid);
    }

    private EsxHost mirrorHost(String masterVid, String tenantUuid) throws Exception {
        EsxHost master = master(EsxHost.class, masterVid);
        Datacenter localDc = ensureDatacenter(master.getDatacenter(), tenantUuid);
        String clusterVid = vidOf(master.getCluster());
        List<Datastore> masterDatastores = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <R> R execute() {
                return (R) new ArrayList<>(gr.reattach(master).getDatastores());
            }
        });
        List<Network> masterNetworks = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <R> R execute() {
                return (R) new ArrayList<>(gr.reattach(master).getNetworks());
            }
        });
        return new RunAsClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() {
                EsxHost local = gr.getSingleByAttribute(EsxHost.class, null, MASTER_VID, masterVid);
                local = local == null ? master.cloneInstance(masterVid) : local.updateItem(master);
                local.setDatacenter(localDc)
                        .setVirtualCenter(localDc.getVirtualCenter())
                        .setCluster(clusterVid == null ? null : gr.getSingleByAttribute(Cluster.class, null, MASTER_VID, clusterVid));
                List<Datastore> datastores = new ArrayList<>();
                for (Datastore masterDatastore : masterDatastores) {
                    datastores.add(mirrorDatastore(masterDatastore, localDc));
                }
                List<Network> networks = new ArrayList<>();
                for (Network masterNetwork : masterNetworks) {
                    networks.add(mirrorNetwork(masterNetwork, localDc));
                }
                local.setDatastores(datastores).setNetworks(networks);
                return (T) gr.save(local);
            }
        }.runAsSystem(tenantUuid);
    }

    private Datastore mirrorDatastore(Datastore master, Datacenter localDc) {
        String masterVid = InventoryTypeService.toVid(master);
        Datastore local = gr.getSingleByAttribute(Datastore.class, null, MASTER_VID, masterVid);
        if (local == null) {
            local = new Datastore().setMasterTenantVid(masterVid).setAdded(DatetimeUtils.getCurrentDatetime());
        }
        local.setDatacenter(localDc)
                .setMorId(master.getMorId())
                .setUuid(master.getUuid())
                .setName(master.getName())
                .setUrl(master.getUrl())
                .setType(master.getType())
                .setCapacity(master.getCapacity())
                .setFreeSpace(master.getFreeSpace())
                .setUpdated(DatetimeUtils.getCurrentDatetime());
        local.setCondition(master.getCondition());
        return gr.save(local);
    }

    private Network mirrorNetwork(Network master, Datacenter localDc) {
        String masterVid = InventoryTypeService.toVid(master);
        Network local = gr.getSingleByAttribute(Network.class, null, MASTER_VID, masterVid);
        if (local == null) {
            local = new Network().setMasterTenantVid(masterVid).setAdded(DatetimeUtils.getCurrentDatetime());
        }
        local.setDatacenter(localDc)
                .setMorId(master.getMorId())
                .setUuid(master.getUuid())
                .setName(master.getName())
                .setUpdated(DatetimeUtils.getCurrentDatetime());
        local.setCondition(master.getCondition());
        return gr.save(local);
    }

    private ResourcePool mirrorPool(String masterVid, String tenantUuid) throws Exception {
        ResourcePool master = master(ResourcePool.class, masterVid);
        Datacenter localDc = ensureDatacenter(master.getDatacenter(), tenantUuid);
        String hostVid = vidOf(master.getEsxHost());
        String clusterVid = vidOf(master.getCluster());
        String parentVid = vidOf(master.getParentPool());
        return new RunAsClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() {
                ResourcePool local = gr.getSingleByAttribute(ResourcePool.class, null, MASTER_VID, masterVid);
                if (local == null) {
                    local = new ResourcePool().setMasterTenantVid(masterVid).setAdded(DatetimeUtils.getCurrentDatetime());
                }
                local.setDatacenter(localDc)
                        .setEsxHost(hostVid == null ? null : gr.getSingleByAttribute(EsxHost.class, null, MASTER_VID, hostVid))
                        .setCluster(clusterVid == null ? null : gr.getSingleByAttribute(Cluster.class, null, MASTER_VID, clusterVid))
                        .setParentPool(parentVid == null ? null : gr.getSingleByAttribute(ResourcePool.class, null, MASTER_VID, parentVid))
                        .setMorId(master.getMorId())
                        .setUuid(master.getUuid())
                        .setName(master.getName())
                        .setUpdated(DatetimeUtils.getCurrentDatetime());
                local.setCondition(master.getCondition());
                return (T) gr.save(local);
            }
        }.runAsSystem(tenantUuid);
    }

    /**
     * Takes the master VM's identity, state and place (host, cluster, pool) into the tenant copy.
     */
    @Override
    protected VirtualMachine updateVm(com.company.product.services.hypervisor.interfaces.VirtualMachine vmItem, String tenantUuid) throws Exception {
        VirtualMachine item = (VirtualMachine) vmItem;
        String masterVid = item.getMasterTenantVid();
        VirtualMachine master = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <R> R execute() {
                VirtualMachine vm = gr.get(VirtualMachine.class, InventoryTypeService.getIdFromVid(masterVid));
                gr.initialize(vm.getIpAddresses());
                return (R) vm;
            }
        });
        String hostVid = vidOf(master.getHost());
        String clusterVid = vidOf(master.getCluster());
        String poolVid = vidOf(master.getResourcePool());
        return new RunAsClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() {
                if (item.getId() == null) {
                    item.setAdded(DatetimeUtils.getCurrentDatetime());
                }
                copyVm(master, item);
                EsxHost localHost = hostVid == null ? null : gr.getSingleByAttribute(EsxHost.class, null, MASTER_VID, hostVid);
                if (hostVid != null && localHost == null) {
                    alerter.l7warn("services.mt.no.data.error", VirtualMachine.class.getSimpleName(), masterVid, hostVid);
                }
                item.setHost(localHost)
                        .setCluster(clusterVid == null ? null : gr.getSingleByAttribute(Cluster.class, null, MASTER_VID, clusterVid))
                        .setResourcePool(poolVid == null ? null : gr.getSingleByAttribute(ResourcePool.class, null, MASTER_VID, poolVid));
                return (T) gr.save(item);
            }
        }.runAsSystem(tenantUuid);
    }

    private static void copyVm(VirtualMachine source, VirtualMachine target) {
        target.setMorId(source.getMorId())
                .setUuid(source.getUuid())
                .setName(source.getName())
                .setInstanceUuid(source.getInstanceUuid())
                .setCustomUuid(source.getCustomUuid())
                .setLocationId(source.getLocationId())
                .setVmPathName(source.getVmPathName())
                .setSize(source.getSize())
                .setCoreCount(source.getCoreCount())
                .setMemorySize(source.getMemorySize())
                .setHwVersion(source.getHwVersion())
                .setAnnotation(source.getAnnotation())
                .setGuestId(source.getGuestId())
                .setCbtEnabled(source.getCbtEnabled())
                .setHasSnapshot(source.getHasSnapshot())
                .setIsTemplate(source.getIsTemplate())
                .setIsReplica(source.getIsReplica())
                .setPowerState(source.getPowerState())
                .setIpAddresses(source.getIpAddresses() == null || source.getIpAddresses().isEmpty()
                        ? null : new ArrayList<>(source.getIpAddresses()))
                .setUpdated(DatetimeUtils.getCurrentDatetime());
        target.setCondition(source.getCondition());
    }

    /**
     * Makes the tenant VM's disks and NICs those of the master VM, on the tenant copies of the
     * master's datastores and networks.
     */
    @Override
    protected void scanForVm(com.company.product.services.hypervisor.interfaces.VirtualMachine vmItem, String tenantUuid) throws Exception {
        VirtualMachine vm = (VirtualMachine) vmItem;
        String masterVid = vm.getMasterTenantVid();
        List<Object[]> disks = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <R> R execute() {
                List<Object[]> rows = new ArrayList<>();
                VirtualMachine master = gr.get(VirtualMachine.class, InventoryTypeService.getIdFromVid(masterVid));
                for (VirtualDisk disk : master.getVirtualDisks()) {
                    rows.add(new Object[] { disk, disk.getDatastore() == null ? null : InventoryTypeService.toVid(disk.getDatastore()) });
                }
                return (R) rows;
            }
        });
        List<Object[]> nics = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <R> R execute() {
                List<Object[]> rows = new ArrayList<>();
                VirtualMachine master = gr.get(VirtualMachine.class, InventoryTypeService.getIdFromVid(masterVid));
                for (VirtualNic nic : master.getVirtualNics()) {
                    rows.add(new Object[] { nic, nic.getNetwork() == null ? null : InventoryTypeService.toVid(nic.getNetwork()) });
                }
                return (R) rows;
            }
        });
        new RunAsClosure() {
            @Override
            public <T> T execute() {
                VirtualMachine local = gr.reattach(vm);
                local.getVirtualDisks().clear();
                for (Object[] row : disks) {
                    VirtualDisk master = (VirtualDisk) row[0];
                    local.getVirtualDisks().add(new VirtualDisk()
                            .setInstalledInVm(local)
                            .setName(master.getName())
                            .setIdentifier(master.getIdentifier())
                            .setUuid(master.getUuid())
                            .setCapacityInKb(master.getCapacityInKb())
                            .setAllocatedInKb(master.getAllocatedInKb())
                            .setFileName(master.getFileName())
                            .setType(master.getType())
                            .setSupportedState(master.getSupportedState())
                            .setValid(master.getValid())
                            .setScsiId(master.getScsiId())
                            .setControllerName(master.getControllerName())
                            .setIde(master.getIde())
                            .setIoFilter(master.getIoFilter())
                            .setDatastore(row[1] == null ? null : gr.getSingleByAttribute(Datastore.class, null, MASTER_VID, row[1]))
                            .setUpdated(DatetimeUtils.getCurrentDatetime()));
                }
                local.getVirtualNics().clear();
                for (Object[] row : nics) {
                    VirtualNic master = (VirtualNic) row[0];
                    local.getVirtualNics().add(new VirtualNic()
                            .setInstalledInVm(local)
                            .setName(master.getName())
                            .setIdentifier(master.getIdentifier())
                            .setMac(master.getMac())
                            .setNetwork(row[1] == null ? null : gr.getSingleByAttribute(Network.class, null, MASTER_VID, row[1]))
                            .setUpdated(DatetimeUtils.getCurrentDatetime()));
                }
                gr.save(local);
                return null;
            }
        }.runAsSystem(tenantUuid);
    }

    // ---- removal

    private Identifiable deleteVm(Identifiable item, CanAssignToTenant removingParent, String tenantUuid) {
        VirtualMachine vm = (VirtualMachine) item;
        try {
            if (!isVidReadyForDeleting(vm, removingParent, tenantUuid)) {
                vm.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                vm.setUpdated(DatetimeUtils.getCurrentDatetime());
                VirtualMachine saved = gr.save(vm);
                logChildItemDeletedFailed(vm, removingParent, tenantUuid);
                return saved;
            }
            return new RunAsClosure() {
                @Override
                public <T> T execute() {
                    // disks and NICs go with the VM they belong to
                    return removeLocalItem(vm, removingParent, tenantUuid);
                }
            }.runAsSystem(tenantUuid);
        } catch (Throwable t) {
            alerter.error(t);
            return vm;
        }
    }

    private Identifiable deleteHost(Identifiable item, CanAssignToTenant removingParent, String tenantUuid) {
        EsxHost host = (EsxHost) item;
        try {
            if (!isVidReadyForDeleting(host, removingParent, tenantUuid)) {
                host.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                host.setUpdated(DatetimeUtils.getCurrentDatetime());
                EsxHost saved = gr.save(host);
                logChildItemDeletedFailed(host, removingParent, tenantUuid);
                return saved;
            }
            return new RunAsClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() {
                    List<VirtualMachine> vms = gr.getMultipleByAttribute(VirtualMachine.class, null, "host", host);
                    List<Identifiable> failed = deleteList(vms, host, tenantUuid, deleteVmFunction);
                    if (!failed.isEmpty()) {
                        return (T) host;
                    }
                    List<ResourcePool> pools = gr.getMultipleByAttribute(ResourcePool.class, null, "esxHost", host);
                    failed = deleteList(pools, host, tenantUuid, deletePoolFunction);
                    if (!failed.isEmpty()) {
                        return (T) host;
                    }
                    host.getDatastores().clear();
                    host.getNetworks().clear();
                    return removeLocalItem(host, removingParent, tenantUuid);
                }
            }.runAsSystem(tenantUuid);
        } catch (Throwable t) {
            alerter.error(t);
            return host;
        }
    }

    private Identifiable deleteCluster(Identifiable item, CanAssignToTenant removingParent, String tenantUuid) {
        Cluster cluster = (Cluster) item;
        try {
            if (!isVidReadyForDeleting(cluster, removingParent, tenantUuid)) {
                cluster.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                cluster.setUpdated(DatetimeUtils.getCurrentDatetime());
                Cluster saved = gr.save(cluster);
                logChildItemDeletedFailed(cluster, removingParent, tenantUuid);
                return saved;
            }
            return new RunAsClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() {
                    List<EsxHost> hosts = gr.getMultipleByAttribute(EsxHost.class, null, "cluster", cluster);
                    List<Identifiable> failed = deleteList(hosts, cluster, tenantUuid, deleteHostFunction);
                    if (failed.isEmpty()) {
                        failed = deleteList(gr.getMultipleByAttribute(ResourcePool.class, null, "cluster", cluster), cluster, tenantUuid,
                                deletePoolFunction);
                    }
                    return failed.isEmpty() ? removeLocalItem(cluster, removingParent, tenantUuid) : (T) cluster;
                }
            }.runAsSystem(tenantUuid);
        } catch (Throwable t) {
            alerter.error(t);
            return cluster;
        }
    }

    private Identifiable deleteSimple(Identifiable item, CanAssignToTenant removingParent, String tenantUuid) {
        try {
            if (!isVidReadyForDeleting(item, removingParent, tenantUuid)) {
                logChildItemDeletedFailed(item, removingParent, tenantUuid);
                return item;
            }
            return new RunAsClosure() {
                @Override
                public <T> T execute() {
                    return removeLocalItem(item, removingParent, tenantUuid);
                }
            }.runAsSystem(tenantUuid);
        } catch (Throwable t) {
            alerter.error(t);
            return item;
        }
    }

    /**
     * Makes the master tenant's copy of a VM that a tenant found, with its disks and NICs, on the
     * master items that the tenant's host, datastores and networks mirror.
     */
    @Override
    public VirtualMachine createVirtualMachineFromLocalToMaster(CreateVirtualMachineForMasterRequest request) throws Exception {
        VirtualMachine local = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <R> R execute() {
                VirtualMachine vm = gr.get(VirtualMachine.class, request.getVmLocalId());
                gr.initialize(vm.getIpAddresses());
                gr.initialize(vm.getVirtualDisks());
                gr.initialize(vm.getVirtualNics());
                return (R) vm;
            }
        });
        String hostMasterVid = local.getHost() == null ? null : gr.reattach(local.getHost()).getMasterTenantVid();
        VirtualMachine saved = new RunAsClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() {
                VirtualMachine master = new VirtualMachine().setAdded(DatetimeUtils.getCurrentDatetime());
                copyVm(local, master);
                master.setIsReplica(request.isReplica())
                        .setIsRealtimeReplicationReplica(request.isRealtimeReplica());
                EsxHost host = hostMasterVid == null ? null : gr.get(EsxHost.class, InventoryTypeService.getIdFromVid(hostMasterVid));
                master.setHost(host).setCluster(host == null ? null : host.getCluster());
                for (VirtualDisk disk : local.getVirtualDisks()) {
                    String dsVid = disk.getDatastore() == null ? null : disk.getDatastore().getMasterTenantVid();
                    master.getVirtualDisks().add(new VirtualDisk()
                            .setInstalledInVm(master)
                            .setName(disk.getName())
                            .setIdentifier(disk.getIdentifier())
                            .setUuid(disk.getUuid())
                            .setCapacityInKb(disk.getCapacityInKb())
                            .setAllocatedInKb(disk.getAllocatedInKb())
                            .setFileName(disk.getFileName())
                            .setType(disk.getType())
                            .setSupportedState(disk.getSupportedState())
                            .setValid(disk.getValid())
                            .setScsiId(disk.getScsiId())
                            .setControllerName(disk.getControllerName())
                            .setIde(disk.getIde())
                            .setIoFilter(disk.getIoFilter())
                            .setDatastore(dsVid == null ? null : gr.get(Datastore.class, InventoryTypeService.getIdFromVid(dsVid)))
                            .setUpdated(DatetimeUtils.getCurrentDatetime()));
                }
                for (VirtualNic nic : local.getVirtualNics()) {
                    String netVid = nic.getNetwork() == null ? null : nic.getNetwork().getMasterTenantVid();
                    master.getVirtualNics().add(new VirtualNic()
                            .setInstalledInVm(master)
                            .setName(nic.getName())
                            .setIdentifier(nic.getIdentifier())
                            .setMac(nic.getMac())
                            .setNetwork(netVid == null ? null : gr.get(Network.class, InventoryTypeService.getIdFromVid(netVid)))
                            .setUpdated(DatetimeUtils.getCurrentDatetime()));
                }
                return (T) gr.save(master);
            }
        }.runAsMasterSystem();
        local.setMasterTenantVid(InventoryTypeService.toVid(saved));
        gr.save(local);
        return saved;
    }

    @Override
    protected void deleteVmMaster(com.company.product.services.hypervisor.interfaces.VirtualMachine vm) {
        gr.remove(vm);
    }

    @Override
    protected ApiConstants.INVENTORY_VIEW_TYPE getViewType() {
        return ApiConstants.INVENTORY_VIEW_TYPE.TENANT_INVENTORY_TREE;
    }

    @Override
    protected void addNodeTo(Identifiable item, List children) throws HypervisorTenantDiscoveryIntegrationException {
        if (item instanceof VirtualMachine) {
            children.add(createNode(InventoryTypeService.toVid(item), null));
        } else if (item instanceof EsxHost || item instanceof Cluster || item instanceof ResourcePool) {
            children.add(createNode(InventoryTypeService.toVid(item), childrenOf(item)));
        } else {
            throwClassTypeNotSupported(item, "services.mt.refresh.inventory.error.at.add.vm.node");
        }
    }

    @Override
    protected void calculateUpdatingNode(Object object, Map node, Set<String> ancestorExcludeVids)
            throws HypervisorTenantDiscoveryIntegrationException {
        if (object instanceof EsxHost || object instanceof Cluster || object instanceof ResourcePool) {
            processRefreshing(childrenOf((Identifiable) object), node, ancestorExcludeVids);
        } else {
            throwClassTypeNotSupported(object, "services.mt.refresh.inventory.error.at.calculating.vm.node");
        }
    }

    /**
     * The master items below a container: a cluster's hosts and pools, a host's VMs outside pools
     * and its pools, a pool's VMs and nested pools.
     */
    private List<Identifiable> childrenOf(Identifiable container) throws HypervisorTenantDiscoveryIntegrationException {
        try {
            List<Identifiable> children = new ArrayList<>();
            if (container instanceof Cluster) {
                children.addAll(gr.getMultipleByAttribute(EsxHost.class, null, "cluster", container));
                children.addAll(gr.getMultipleByAttribute(ResourcePool.class, null, "cluster", container, "parentPool", null));
            } else if (container instanceof EsxHost) {
                children.addAll(gr.getMultipleByAttribute(VirtualMachine.class, null, "host", container, "resourcePool", null));
                children.addAll(gr.getMultipleByAttribute(ResourcePool.class, null, "esxHost", container, "parentPool", null));
            } else if (container instanceof ResourcePool) {
                children.addAll(gr.getMultipleByAttribute(VirtualMachine.class, null, "resourcePool", container));
                children.addAll(gr.getMultipleByAttribute(ResourcePool.class, null, "parentPool", container));
            }
            return children;
        } catch (Throwable t) {
            alerter.l7error("services.mt.refresh.inventory.error.at.host", InventoryTypeService.toVid(container));
            throw new HypervisorTenantDiscoveryIntegrationException(t);
        }
    }

    /**
     * Reports the discovery items of the assigned nodes whose host the tenant already has under
     * a discovery item of its own.
     */
    @Override
    public void validateInventoryExistInLocalTenant(ValidateTenantInfoDto res, List<Map> nodes, String tenantUuid) throws Exception {
        Set<String> reported = new HashSet<>();
        for (Map node : nodes) {
            String vid = NodeUtils.getVid(node);
            VmwareDiscoveryItem masterDi = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <R> R execute() {
                    Object item = InventoryUtils.get(gr, vid);
                    if (item instanceof VmwareDiscoveryItem) {
                        return (R) item;
                    }
                    return item instanceof DiscoveryItemAware ? (R) ((DiscoveryItemAware<?>) item).getDiscoveryItem() : null;
                }
            });
            if (masterDi == null) {
                continue;
            }
            String masterDiVid = InventoryTypeService.toVid(masterDi);
            if (reported.contains(masterDiVid)) {
                continue;
            }
            String masterHost = masterDi.getHost();
            boolean exists = new RunAsClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() {
                    for (VmwareDiscoveryItem di : gr.getAll(VmwareDiscoveryItem.class)) {
                        if (masterHost != null && masterHost.equalsIgnoreCase(di.getHost()) && !masterDiVid.equals(di.getMasterTenantVid())) {
                            return (T) Boolean.TRUE;
                        }
                    }
                    return (T) Boolean.FALSE;
                }
            }.runAsSystem(tenantUuid);
            if (exists) {
                res.addFailedAssignedExistInventory(new AssignedExistItemsDto(masterDiVid, masterHost));
                reported.add(masterDiVid);
            }
        }
    }

    /**
     * Removes the tenant copies (VMs, then hosts, then clusters and pools) whose masters are no
     * longer in the assigned trees.
     */
    @Override
    protected void cleanTenantInventoryData(List<TreeNodeDto> trees, String tenantUuid) throws Exception {
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                for (TreeNodeDto tree : trees) {
                    VmwareDiscoveryItem di = gr.getSingleByAttribute(VmwareDiscoveryItem.class, null, MASTER_VID, tree.getVid());
                    if (di == null) {
                        continue;
                    }
                    List<Datacenter> datacenters = gr.getMultipleByAttribute(Datacenter.class, null, "discoveryItem", di);
                    if (datacenters.isEmpty()) {
                        continue;
                    }
                    List<String> removed = new ArrayList<>();
                    List<EsxHost> hosts = gr.getMultipleByAttribute(EsxHost.class, null, "datacenter", datacenters);
                    for (EsxHost host : hosts) {
                        for (VirtualMachine vm : gr.getMultipleByAttribute(VirtualMachine.class, null, "host", host)) {
                            if (vm.getMasterTenantVid() != null && !isExistNode(tree, vm.getMasterTenantVid())) {
                                deleteItem(vm.getMasterTenantVid(), tenantUuid, VirtualMachine.class, deleteVmFunction);
                                removed.add(vm.getMasterTenantVid());
                            }
                        }
                    }
                    for (EsxHost host : hosts) {
                        if (host.getMasterTenantVid() != null && !isExistNode(tree, host.getMasterTenantVid())) {
                            deleteItem(host.getMasterTenantVid(), tenantUuid, EsxHost.class, deleteHostFunction);
                            removed.add(host.getMasterTenantVid());
                        }
                    }
                    for (Cluster cluster : gr.getMultipleByAttribute(Cluster.class, null, "datacenter", datacenters)) {
                        if (cluster.getMasterTenantVid() != null && !isExistNode(tree, cluster.getMasterTenantVid())) {
                            deleteItem(cluster.getMasterTenantVid(), tenantUuid, Cluster.class, deleteClusterFunction);
                            removed.add(cluster.getMasterTenantVid());
                        }
                    }
                    for (ResourcePool pool : gr.getMultipleByAttribute(ResourcePool.class, null, "datacenter", datacenters)) {
                        if (pool.getMasterTenantVid() != null && !isExistNode(tree, pool.getMasterTenantVid())) {
                            deleteItem(pool.getMasterTenantVid(), tenantUuid, ResourcePool.class, deletePoolFunction);
                            removed.add(pool.getMasterTenantVid());
                        }
                    }
                    if (!removed.isEmpty()) {
                        alerter.l7info("services.mt.clean.inventories", tenantUuid, tree.getVid(), String.join(", ", removed));
                    }
                }
                return null;
            }
        }.runAsSystem(tenantUuid);
    }

    @Override
    public void updateInventories(Tenant tenant) throws HypervisorTenantDiscoveryIntegrationException {
        try {
            reconcileProxyTransporters(tenant);
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(tenant), "services.mt.update.inventories.error");
            throw new HypervisorTenantDiscoveryIntegrationException(t);
        }
    }
}
