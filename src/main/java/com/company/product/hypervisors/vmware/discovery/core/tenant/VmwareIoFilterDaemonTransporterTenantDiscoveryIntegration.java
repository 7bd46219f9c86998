/*
 * Copies VMware IO filter daemon transporter host data from the master tenant into a tenant, then
 * points the copy at the tenant's own inventory objects. cloneExtraInfo and updateExtraInfo fill
 * the local info with placeholder Cluster and EsxHost objects that carry only the master entity's
 * vid. updateEntityRelationship then swaps each placeholder for the tenant entity whose
 * masterTenantVid matches. If no tenant ESX host matches, the master host is cloned into the
 * tenant. Its cluster, folder, datacenter, virtual center, datastores and networks are mapped by
 * the same master-vid lookup before it is saved.
 */
package com.company.product.hypervisors.vmware.discovery.core.tenant;

import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareIoFilterDaemonInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.hypervisor.core.integration.AbstractTransporterTenantDiscoveryIntegration;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class VmwareIoFilterDaemonTransporterTenantDiscoveryIntegration extends AbstractTransporterTenantDiscoveryIntegration {

    /**
     * Column on tenant entities that holds the vid of their master counterpart; every tenant
     * lookup in this class filters on it.
     */
    public static final String COLUMN_MASTER_TENANT_VID = "masterTenantVid";

    @Override
    public TransporterHostDto.TYPE getType() {
        return TransporterHostDto.TYPE.VMWARE_IO_FILTER_DAEMON;
    }

    @Override
    protected void cloneExtraInfo(TransporterHost master, TransporterHost local) {
        // A fresh object is built so the local host gets its own info instance holding
        // placeholders, not the master's object graph.
        VmwareIoFilterDaemonInfo vmwareIoFilterDaemonInfoLocal = new VmwareIoFilterDaemonInfo();
        updateVmwareIoFilterDaemonInfo(master.getVmwareIoFilterDaemonInfo(), vmwareIoFilterDaemonInfoLocal);
        local.setVmwareIoFilterDaemonInfo(vmwareIoFilterDaemonInfoLocal);
    }

    @Override
    protected void updateExtraInfo(TransporterHost master, TransporterHost local) {
        // Updates reuse the existing local info; creating one when it is absent stops
        // updateVmwareIoFilterDaemonInfo from returning early on a null target.
        if (local.getVmwareIoFilterDaemonInfo() == null) {
            local.setVmwareIoFilterDaemonInfo(new VmwareIoFilterDaemonInfo());
        }
        updateVmwareIoFilterDaemonInfo(master.getVmwareIoFilterDaemonInfo(), local.getVmwareIoFilterDaemonInfo());
    }


    @Override
    protected void updateEntityRelationship(final TransporterHost local, String tenantUuid) throws Exception {
        // Runs as system for the tenant so the lookups resolve entities in that tenant's context.
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                // Precondition: the local info must already be set by cloneExtraInfo or
                // updateExtraInfo, since it is dereferenced without a null check.
                VmwareIoFilterDaemonInfo vmwareIoFilterDaemonInfo = local.getVmwareIoFilterDaemonInfo();
                //build relation to the tenant's local Cluster
                if (vmwareIoFilterDaemonInfo.getCluster() != null) {
                    // Unlike the host branch below, there is no fallback here: whatever the lookup
                    // returns, including null, replaces the cluster placeholder.
                    vmwareIoFilterDaemonInfo.setCluster(gr.getSingleByAttribute(Cluster.class, null, COLUMN_MASTER_TENANT_VID, vmwareIoFilterDaemonInfo.getCluster().getMasterTenantVid()));
                }

                if (vmwareIoFilterDaemonInfo.getEsxHost() != null) {
                    EsxHost esxHostLocal = gr.getSingleByAttribute(EsxHost.class, null, COLUMN_MASTER_TENANT_VID, vmwareIoFilterDaemonInfo.getEsxHost().getMasterTenantVid());
                    if (esxHostLocal != null) {
                        vmwareIoFilterDaemonInfo.setEsxHost(esxHostLocal);
                    } else {
                        String masterTenantVid = vmwareIoFilterDaemonInfo.getEsxHost().getMasterTenantVid();
                        // The master host is copied into the tenant, then looked up again by its
                        // master vid so the info points at the saved tenant entity.
                        createHostWhenMissing(masterTenantVid, tenantUuid);
                        esxHostLocal = gr.getSingleByAttribute(EsxHost.class, null, COLUMN_MASTER_TENANT_VID, masterTenantVid);
                        vmwareIoFilterDaemonInfo.setEsxHost(esxHostLocal);
                    }
                }
                return null;
            }
        }.runAsSystem(tenantUuid);
    }

    // clones the master host and saves the copy in the tenant
    private void createHostWhenMissing(String hostMasterVid, String tenantUuid) throws Exception {
        // Runs as master system so the master host can be read by id; updateEsxHost switches to
        // the tenant context itself for the save.
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                Long hostId = InventoryTypeService.getIdFromVid(hostMasterVid);
                EsxHost esxHostMaster = gr.get(EsxHost.class, hostId);
                EsxHost esxHost = esxHostMaster.cloneInstance(hostMasterVid);
                // The saved host is not returned from here; the caller finds it again through its
                // masterTenantVid.
                updateEsxHost(esxHost, tenantUuid);
                return null;
            }
        }.runAsMasterSystem();
    }

    private EsxHost updateEsxHost(final EsxHost esxHost, String tenantUuid) throws Exception {
        String masterTenantVid = esxHost.getMasterTenantVid();
        // Datastores and networks are initialized inside the read closure so both collections can
        // still be walked after it ends.
        EsxHost esxHostMaster = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                EsxHost esxHostMaster = gr.get(EsxHost.class, InventoryTypeService.getIdFromVid(masterTenantVid));
                gr.initialize(esxHostMaster.getDatastores());
                gr.initialize(esxHostMaster.getNetworks());
                return (T) gr.reattach(esxHostMaster);
            }
        });

        // Master vids for datastores and networks; null when the master has no such collection,
        // which later skips relinking.
        List datastoreMasterVids = esxHostMaster.getDatastores() != null ? esxHostMaster.getDatastores().stream().map(i -> InventoryTypeService.toVid(i)).collect(Collectors.toList()) : null;
        List networkMasterVids = esxHostMaster.getNetworks() != null ? esxHostMaster.getNetworks().stream().map(i -> InventoryTypeService.toVid(i)).collect(Collectors.toList()) : null;
        // A single criterion, masterTenantVid IN (values), is shared by all queries; its values
        // are replaced right before each getList, so the query order matters.
        ArrayList<FilterCriterion> criteria = new ArrayList<>();
        FilterCriterion typeFilter = FilterCriterion.create(COLUMN_MASTER_TENANT_VID, FilterCriterion.TYPE.IN);
        criteria.add(typeFilter);

        // A host that already has an id is refreshed from the master, and only its datastores and
        // networks are relinked; cluster, folder, datacenter and virtual center are not remapped
        // on this path.
        if (esxHost.getId() != null) {
            return (EsxHost) new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    esxHost.updateItem(esxHostMaster);
                    // A null or empty vid list leaves the host's current datastores unchanged
                    // rather than clearing them; networks below follow the same rule.
                    if (CollectionUtils.isNotNullAndNotEmpty(datastoreMasterVids)) {
                        criteria.get(0).setValues(datastoreMasterVids);
                        ListResult list = gr.getList(Datastore.class, Filter.create(criteria));
                        esxHost.setDatastores(list.getList());
                    }
                    if (CollectionUtils.isNotNullAndNotEmpty(networkMasterVids)) {
                        criteria.get(0).setValues(networkMasterVids);
                        ListResult list = gr.getList(Network.class, Filter.create(criteria));
                        esxHost.setNetworks(list.getList());
                    }
                    return (T) gr.save(esxHost);
                }
            }.runAsSystem(tenantUuid);
        }

        // The master parents' vids are worked out here, outside the tenant closure, by reattaching
        // each master parent; each is null when the master lacks that parent.
        String clusterVidMaster = esxHostMaster.getCluster() != null ? InventoryTypeService.toVid(gr.reattach(esxHostMaster.getCluster())) : null;
        String folderVidMaster = esxHostMaster.getFolder() != null ? InventoryTypeService.toVid(gr.reattach(esxHostMaster.getFolder())) : null;
        String dataCenterVidMaster = esxHostMaster.getDatacenter() != null ? InventoryTypeService.toVid(gr.reattach(esxHostMaster.getDatacenter())) : null;
        String vcVidMaster = esxHostMaster.getVirtualCenter() != null ? InventoryTypeService.toVid(gr.reattach(esxHostMaster.getVirtualCenter())) : null;

        return (EsxHost) new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                if (vcVidMaster != null) {
                    // A virtual center or datacenter with no tenant match is set to null without
                    // any warning.
                    esxHost.setVirtualCenter(gr.getSingleByAttribute(VirtualCenter.class, null, COLUMN_MASTER_TENANT_VID, vcVidMaster));
                }

                if (dataCenterVidMaster != null) {
                    esxHost.setDatacenter(gr.getSingleByAttribute(Datacenter.class, null, COLUMN_MASTER_TENANT_VID, dataCenterVidMaster));
                }

                // For a missing tenant cluster, the host gets null and a warning names the host
                // vid and the cluster vid; if the master has no cluster, the local cluster is
                // cleared.
                if (clusterVidMaster != null) {
                    Cluster localCluster = gr.getSingleByAttribute(Cluster.class, null, COLUMN_MASTER_TENANT_VID, clusterVidMaster);
                    esxHost.setCluster(localCluster);
                    if (localCluster == null) {
                        alerter.l7warn("services.mt.no.data.error", EsxHost.class.getSimpleName(), masterTenantVid, clusterVidMaster);
                    }
                } else {
                    esxHost.setCluster(null);
                }
                // Unlike the cluster, the local folder is left untouched when the master has no
                // folder.
                if (folderVidMaster != null) {
                    Folder localFolder = gr.getSingleByAttribute(Folder.class, null, COLUMN_MASTER_TENANT_VID, folderVidMaster);
                    esxHost.setFolder(localFolder);
                    if (localFolder == null) {
                        alerter.l7warn("services.mt.no.data.error", EsxHost.class.getSimpleName(), masterTenantVid, folderVidMaster);
                    }
                }
                if (CollectionUtils.isNotNullAndNotEmpty(datastoreMasterVids)) {
                    criteria.get(0).setValues(datastoreMasterVids);
                    ListResult list = gr.getList(Datastore.class, Filter.create(criteria));
                    esxHost.setDatastores(list.getList());
                }
                if (CollectionUtils.isNotNullAndNotEmpty(networkMasterVids)) {
                    criteria.get(0).setValues(networkMasterVids);
                    ListResult list = gr.getList(Network.class, Filter.create(criteria));
                    esxHost.setNetworks(list.getList());
                }
                // The save result is what this method returns, cast to EsxHost.
                return (T) gr.save(esxHost);
            }
        }.runAsSystem(tenantUuid);

    }

    /**
     * Builds vid-only placeholders that updateEntityRelationship resolves later; a null on either
     * side makes this a no-op.
     */
    private void updateVmwareIoFilterDaemonInfo(VmwareIoFilterDaemonInfo vmdiMaster, VmwareIoFilterDaemonInfo vmDiLocal) {
        if (vmDiLocal == null || vmdiMaster == null) {
            return;
        }

        // Cluster and host are only overwritten when the master has them, so a link the master no
        // longer has stays on the local info.
        if (vmdiMaster.getCluster() != null) {
            vmDiLocal.setCluster(new Cluster().setMasterTenantVid(InventoryTypeService.toVid(vmdiMaster.getCluster())));
        }

        if (vmdiMaster.getEsxHost() != null) {
            vmDiLocal.setEsxHost(new EsxHost().setMasterTenantVid(InventoryTypeService.toVid(vmdiMaster.getEsxHost())));
        }
        // The local info records the vid of the master info it was copied from.
        vmDiLocal.setMasterTenantVid(InventoryTypeService.toVid(vmdiMaster));
    }

}
