/*
 * Removes everything stored under one VME discovery item. Transporter hosts for the item are
 * processed first: those with a pending deploy are removed outright, and the others have the
 * item's hosts taken out of their deployment info. The stored entities are then removed kind by
 * kind. removeContents is the public entry point, and Spring rolls it back on any Throwable. Every
 * failure surfaces as HypervisorDiscoveryServiceException.
 */
package com.company.product.hypervisors.vme.discovery.core.operations;

import com.company.product.hypervisors.vme.discovery.core.dao.VmeDiscoveryDao;
import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;
import com.company.product.hypervisors.vme.discovery.core.model.VmeHost;
import com.company.product.hypervisors.vme.transporter.core.VmeTransporterHostService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("VmeRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<VmeDiscoveryItem> {

    @Autowired
    private VmeDiscoveryDao dao;
    @Autowired
    private VmeTransporterHostService vmeTransporterHostService;


    @Transactional(rollbackFor = Throwable.class)
    public void removeContents(VmeDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        // The Transactional annotation sits on this public method, so callers get rollback even
        // though the work is done by the protected override.
        removeDiscoveryItemContents(discoveryItem);
    }

    @Override
    protected void removeDiscoveryItemContents(VmeDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            Long diId = discoveryItem.getId();
            // The hosts are listed before anything is removed, because the same list feeds the
            // deployment-info update and the host removal below.
            List<VmeHost> hosts = dao.listHosts(diId);
            List<TransporterHost> transporters = vmeTransporterHostService.getTransportersByDi(discoveryItem);
            for (TransporterHost transporterHost : transporters) {
                // A transporter whose deploy is still pending is deleted together with its
                // deployment. Any other transporter is kept, and only this item's hosts are
                // dropped from it.
                if (transporterHost.getStateInfo().getChangeStatus().deployIsPending()) {
                    gr.removeAndFlush(transporterHost);
                } else {
                    vmeTransporterHostService.removeVmeHostsFromDeploymentInfo(transporterHost, hosts);
                }
            }
            // Remove in order: VMs first, then storages, then networks, then hosts, then clusters, then clouds, then groups
            gr.remove(dao.listVms(diId));
            gr.remove(dao.listStorages(diId));
            gr.remove(dao.listNetworks(diId));
            gr.remove(hosts);
            gr.remove(dao.listClusters(diId));
            gr.remove(dao.listClouds(diId));
            gr.remove(dao.listGroups(diId));
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
