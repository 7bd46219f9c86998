/*
 * Mirrors a master Transporter's Hyper-V, physical and Proxmox deployment info onto a tenant's
 * local Transporter. cloneExtraInfo (for a new local copy) and updateExtraInfo (for an existing
 * one) both go through three private update helpers, which fill the local deployment infos with
 * stub hosts or machines that hold only a masterTenantVid. updateEntityRelationship then reads
 * those stubs, looks up the tenant's own entities with matching masterTenantVid values while
 * running as system for that tenant, and swaps them in. A local deployment info that ends up with
 * no masterTenantVid, or with no matching entities while still unsaved, is detached rather than
 * stored empty.
 */
package com.company.product.services.hypervisor.core.integration;

import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.transporter.core.model.HypervDeploymentInfo;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.transporter.core.model.ProxmoxDeploymentInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Tenant discovery integration for Universal Transporters
 */
@Service
public class UniversalTransporterTenantDiscoveryIntegration extends AbstractTransporterTenantDiscoveryIntegration {

    @Override
    public TransporterHostDto.TYPE getType() {
        return TransporterHostDto.TYPE.UNIVERSAL;
    }

    /**
     * A freshly created local info has a null id, so each helper always takes its sync branch
     * here; a null masterTenantVid afterwards means the master had no hosts or machine, and the
     * empty info is never attached.
     */
    @Override
    protected void cloneExtraInfo(final TransporterHost master, final TransporterHost local) throws Exception {

        if(master.getHypervDeploymentInfo() != null) {
            HypervDeploymentInfo hypervDeploymentInfoLocal = new HypervDeploymentInfo();
            updateHypervDeploymentInfo(master.getHypervDeploymentInfo(), hypervDeploymentInfoLocal);
            if (hypervDeploymentInfoLocal.getMasterTenantVid() != null) {
                local.setHypervDeploymentInfo(hypervDeploymentInfoLocal);
            }
        }

        if(master.getPhysicalDeploymentInfo() != null) {
            PhysicalDeploymentInfo physicalDeploymentInfoLocal = new PhysicalDeploymentInfo();
            updatePhysicalDeploymentInfo(master.getPhysicalDeploymentInfo(), physicalDeploymentInfoLocal);
            if (physicalDeploymentInfoLocal.getMasterTenantVid() != null) {
                local.setPhysicalDeploymentInfo(physicalDeploymentInfoLocal);
            }
        }

        if(master.getProxmoxDeploymentInfo() != null) {
            ProxmoxDeploymentInfo proxmoxDeploymentInfoLocal = new ProxmoxDeploymentInfo();
            updateProxmoxDeploymentInfo(master.getProxmoxDeploymentInfo(), proxmoxDeploymentInfoLocal);
            if (proxmoxDeploymentInfoLocal.getMasterTenantVid() != null) {
                local.setProxmoxDeploymentInfo(proxmoxDeploymentInfoLocal);
            }
        }
    }

    @Override
    protected void updateExtraInfo(final TransporterHost master, final TransporterHost local) throws Exception {

        // An existing local info with an id but no masterTenantVid was not copied from the master,
        // so the helper leaves it untouched; only new or master-linked infos are overwritten.
        if (master.getHypervDeploymentInfo() != null) {
            if (local.getHypervDeploymentInfo() == null) {
                local.setHypervDeploymentInfo(new HypervDeploymentInfo());
                updateHypervDeploymentInfo(master.getHypervDeploymentInfo(), local.getHypervDeploymentInfo());
                if (local.getHypervDeploymentInfo().getMasterTenantVid() == null) {
                    // no need for new empty relation
                    local.setHypervDeploymentInfo(null);
                }
            } else {
                updateHypervDeploymentInfo(master.getHypervDeploymentInfo(), local.getHypervDeploymentInfo());
            }
        }

        if (master.getPhysicalDeploymentInfo() != null) {
            if (local.getPhysicalDeploymentInfo() == null) {
                local.setPhysicalDeploymentInfo(new PhysicalDeploymentInfo());
                updatePhysicalDeploymentInfo(master.getPhysicalDeploymentInfo(), local.getPhysicalDeploymentInfo());
                if (local.getPhysicalDeploymentInfo().getMasterTenantVid() == null) {
                    // no need for new empty relation
                    local.setPhysicalDeploymentInfo(null);
                }
            } else {
                updatePhysicalDeploymentInfo(master.getPhysicalDeploymentInfo(), local.getPhysicalDeploymentInfo());
            }
        }

        if (master.getProxmoxDeploymentInfo() != null) {
            if (local.getProxmoxDeploymentInfo() == null) {
                local.setProxmoxDeploymentInfo(new ProxmoxDeploymentInfo());
                updateProxmoxDeploymentInfo(master.getProxmoxDeploymentInfo(), local.getProxmoxDeploymentInfo());
                ProxmoxDeploymentInfo localPdi = local.getProxmoxDeploymentInfo();
                // Same rule as the Hyper-V and physical branches above: a new info that the helper
                // left without a masterTenantVid is dropped rather than kept as an empty relation.
                if (localPdi != null && localPdi.getMasterTenantVid() == null) {
                    // no need for new empty relation
                    local.setProxmoxDeploymentInfo(null);
                }
            } else {
                updateProxmoxDeploymentInfo(master.getProxmoxDeploymentInfo(), local.getProxmoxDeploymentInfo());
            }
        }
    }

    /**
     * Expects deployment infos whose hosts or machine are stubs carrying masterTenantVid, as the
     * update helpers produce, and replaces them with the tenant's own entities that have those
     * vids.
     */
    @Override
    protected void updateEntityRelationship(final TransporterHost local, String tenantUuid) throws Exception {
        if(local.getHypervDeploymentInfo() != null) {
            List<HypervHost> tempHosts = local.getHypervDeploymentInfo().getHypervHosts();
            if (CollectionUtils.isNotEmpty(tempHosts)) {

                // Stubs without a masterTenantVid cannot be matched, so they are filtered out; if
                // none remain, the lookup is skipped and the stub list stays as it is.
                List<String> hostVids = tempHosts.stream().
                        filter(h -> h.getMasterTenantVid() != null).
                        map(HypervHost::getMasterTenantVid).
                        collect(Collectors.toList());

                if(CollectionUtils.isNotEmpty(hostVids)) {

                    // The lookup runs through runAsSystem with tenantUuid, so the entities are
                    // searched within that tenant.
                    new RunAsClosure() {
                        @Override
                        public <T> T execute() {
                            Filter filter = Filter.create(FilterCriterion.create("masterTenantVid", FilterCriterion.TYPE.IN, hostVids));
                            List<HypervHost> list = gr.getList(HypervHost.class, filter).getList();
                            if (CollectionUtils.isNotEmpty(list)) {
                                // The found list replaces the stubs as a whole, so stubs with no
                                // match disappear; for example, vids for hosts A and B with only A
                                // present locally leave one host.
                                local.getHypervDeploymentInfo().setHypervHosts(list);
                            } else {
                                // no point in storing a Transporter left in scope without hosts,
                                // but if this is a Transporter being edited, don't delete it
                                if(local.getHypervDeploymentInfo().getId() == null) {
                                    // An id means the info was already saved, so it is kept even
                                    // with no hosts; an unsaved one is detached.
                                    local.setHypervDeploymentInfo(null);
                                }
                            }
                            return null;
                        }
                    }.runAsSystem(tenantUuid);

                }

            }
        }

        if(local.getPhysicalDeploymentInfo() != null) {
            new RunAsClosure() {
                @Override
                public <T> T execute() {
                    // Only a machine stub that holds a masterTenantVid is looked up; otherwise the
                    // physical info is left as it is.
                    if(local.getPhysicalDeploymentInfo().getPhysicalMachine().getMasterTenantVid() != null) {
                        PhysicalMachine pmLocal = gr.getSingleByAttribute(PhysicalMachine.class, null, "masterTenantVid", local.getPhysicalDeploymentInfo().getPhysicalMachine().getMasterTenantVid());
                        if (pmLocal != null) {
                            local.getPhysicalDeploymentInfo().setPhysicalMachine(pmLocal);
                        } else {
                            // no point in storing a Transporter left in scope without physical machine,
                            // but if this is a Transporter being edited, don't delete it
                            if(local.getPhysicalDeploymentInfo().getId() == null) {
                                local.setPhysicalDeploymentInfo(null);
                            }
                        }
                    }
                    return null;
                }
            }.runAsSystem(tenantUuid);
        }

        if(local.getProxmoxDeploymentInfo() != null) {
            List<ProxmoxHost> tempHosts = local.getProxmoxDeploymentInfo().getProxmoxHosts();
            if (CollectionUtils.isNotEmpty(tempHosts)) {
                List<String> hostVids = tempHosts.stream().
                        filter(h -> h.getMasterTenantVid() != null).
                        map(ProxmoxHost::getMasterTenantVid).
                        collect(Collectors.toList());

                if(CollectionUtils.isNotEmpty(hostVids)) {
                    new RunAsClosure() {
                        @Override
                        public <T> T execute() {
                            Filter filter = Filter.create(FilterCriterion.create("masterTenantVid", FilterCriterion.TYPE.IN, hostVids));
                            List<ProxmoxHost> list = gr.getList(ProxmoxHost.class, filter).getList();
                            if (CollectionUtils.isNotEmpty(list)) {
                                // As in the Hyper-V branch, the matched hosts replace the stub
                                // list, and an unsaved info with no matches is detached below.
                                local.getProxmoxDeploymentInfo().setProxmoxHosts(list);
                            } else {
                                // no point in storing a Transporter left in scope without hosts,
                                // but if this is a Transporter being edited, don't delete it
                                if(local.getProxmoxDeploymentInfo().getId() == null) {
                                    local.setProxmoxDeploymentInfo(null);
                                }
                            }
                            return null;
                        }
                    }.runAsSystem(tenantUuid);
                }
            }
        }

    }

    /**
     * Copies the master's Hyper-V hosts as stubs that hold only the master host's vid, and links
     * the local info to the master through masterTenantVid. A null master host list clears that
     * link instead, which makes callers discard a new local info.
     */
    private void updateHypervDeploymentInfo(HypervDeploymentInfo master, HypervDeploymentInfo local) throws Exception {

        // only new or master-linked deployment infos are synchronized
        if (local.getId() == null || local.getMasterTenantVid() != null) {

            if (master.getHypervHosts() != null) {

                // The master info is loaded again by its id inside readAndReturnInNew, and its
                // hosts are read there rather than from the passed-in object; only their vids
                // leave the closure.
                List<HypervHost> hypervHostsLocal = (List<HypervHost>) gr.readAndReturnInNew(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() {
                        HypervDeploymentInfo temp = gr.get(HypervDeploymentInfo.class, master.getId());
                        List<HypervHost> hypervHostsMaster = gr.reattach(temp.getHypervHosts());
                        return (T) hypervHostsMaster.stream()
                                .map(item -> new HypervHost()
                                        .setMasterTenantVid(InventoryTypeService.toVid(item)))
                                .collect(Collectors.toList());
                    }
                });

                // A non-null but empty master host list still gives an empty host list and a set
                // masterTenantVid, so the info is kept, and updateEntityRelationship skips its
                // lookup because there are no stubs.
                local.setHypervHosts(hypervHostsLocal);
                local.setMasterTenantVid(InventoryTypeService.toVid(master));
            } else {
                // For an existing master-linked info this drops the link, so later syncs skip it
                // under the condition above.
                local.setMasterTenantVid(null);
            }
        }
    }

    /**
     * Same rule as the Hyper-V helper, but a single machine is copied as a stub holding the master
     * machine's vid; it reads straight from the passed master with no reload.
     */
    private void updatePhysicalDeploymentInfo(PhysicalDeploymentInfo master, PhysicalDeploymentInfo local) {

        if (local.getId() == null || local.getMasterTenantVid() != null) {

            if (master.getPhysicalMachine() != null) {

                local.setPhysicalMachine(new PhysicalMachine().setMasterTenantVid(InventoryTypeService.toVid(master.getPhysicalMachine())));
                local.setMasterTenantVid(InventoryTypeService.toVid(master));
            } else {
                local.setMasterTenantVid(null);
            }
        }
    }

    /**
     * Same steps as the Hyper-V helper, applied to Proxmox hosts: reload the master info by id,
     * turn each host into a stub holding its vid, and set masterTenantVid from the master info, or
     * clear it when the master has no host list.
     */
    private void updateProxmoxDeploymentInfo(ProxmoxDeploymentInfo master, ProxmoxDeploymentInfo local) throws Exception {

        if (local.getId() == null || local.getMasterTenantVid() != null) {

            if (master.getProxmoxHosts() != null) {

                List<ProxmoxHost> proxmoxHostsLocal = (List<ProxmoxHost>) gr.readAndReturnInNew(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() {
                        ProxmoxDeploymentInfo temp = gr.get(ProxmoxDeploymentInfo.class, master.getId());
                        List<ProxmoxHost> proxmoxHostsMaster = gr.reattach(temp.getProxmoxHosts());
                        return (T) proxmoxHostsMaster.stream()
                                .map(item -> new ProxmoxHost()
                                        .setMasterTenantVid(InventoryTypeService.toVid(item)))
                                .collect(Collectors.toList());
                    }
                });

                local.setProxmoxHosts(proxmoxHostsLocal);
                local.setMasterTenantVid(InventoryTypeService.toVid(master));
            } else {
                local.setMasterTenantVid(null);
            }
        }
    }
}
