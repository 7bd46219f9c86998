package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DatacenterServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the datacenters that discovery finds and looks them up.
 */
@Service("VmwareDatacenterService")
public class DatacenterService {

    @Autowired
    private GenericResolver gr;

    /**
     * Creates or updates the datacenter, found by its MOR id under the discovery item of the
     * context, marks it accessible and stamps it with the time of the refresh.
     *
     * @param parent the vCenter folder holding the datacenter; null at the top level
     */
    @Transactional
    public Datacenter store(DiscoveryContext context, Folder parent, com.vmware.vim25.mo.Datacenter vmwareDatacenter)
            throws DatacenterServiceException {
        try {
            VmwareDiscoveryItem di = gr.reattach(context.getDi());
            String morId = vmwareDatacenter.getMOR().getValue();
            Datacenter datacenter = gr.getSingleByAttribute(Datacenter.class, null, "discoveryItem", di, "morId", morId);
            if (datacenter == null) {
                datacenter = new Datacenter()
                        .setDiscoveryItem(di)
                        .setMorId(morId)
                        .setAdded(context.getTimestamp());
            }
            datacenter.setUuid(morId)
                    .setName(vmwareDatacenter.getName())
                    .setVirtualCenter(context.getVirtualCenter() == null ? null : gr.reattach(context.getVirtualCenter()))
                    .setFolder(parent == null ? null : gr.reattach(parent))
                    .setUpdated(context.getTimestamp());
            datacenter.setCondition(Hierarchical.CONDITION.NORMAL);
            return gr.save(datacenter);
        } catch (Throwable t) {
            throw new DatacenterServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<Datacenter> getWithDiscoveryItem(VmwareDiscoveryItem di) throws DatacenterServiceException {
        try {
            return gr.getMultipleByAttribute(Datacenter.class, Restriction.NAME_ASC_CI, "discoveryItem", di);
        } catch (Throwable t) {
            throw new DatacenterServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<Datacenter> getByVc(VirtualCenter vc) throws DatacenterServiceException {
        try {
            return gr.getMultipleByAttribute(Datacenter.class, Restriction.NAME_ASC_CI, "virtualCenter", vc);
        } catch (Throwable t) {
            throw new DatacenterServiceException(t);
        }
    }

    /**
     * The datacenters of the vCenter that no folder holds.
     */
    @Transactional(readOnly = true)
    public List<Datacenter> getTopLevel(VirtualCenter vc) throws DatacenterServiceException {
        try {
            return gr.getMultipleByAttribute(Datacenter.class, Restriction.NAME_ASC_CI, "virtualCenter", vc, "folder", null);
        } catch (Throwable t) {
            throw new DatacenterServiceException(t);
        }
    }

    /**
     * The datacenters directly in the folder.
     */
    @Transactional(readOnly = true)
    public List<Datacenter> getFolderContents(Folder folder) throws DatacenterServiceException {
        try {
            return gr.getMultipleByAttribute(Datacenter.class, Restriction.NAME_ASC_CI, "folder", folder);
        } catch (Throwable t) {
            throw new DatacenterServiceException(t);
        }
    }

    /**
     * The number of folders, clusters, hosts, resource pools and VMs in the datacenter.
     */
    @Transactional(readOnly = true)
    public int countDescendants(Datacenter datacenter) throws DatacenterServiceException {
        try {
            int count = gr.getInstanceCount(Folder.class, null, "datacenter", datacenter);
            count += gr.getInstanceCount(Cluster.class, null, "datacenter", datacenter);
            count += gr.getInstanceCount(EsxHost.class, null, "datacenter", datacenter);
            count += gr.getInstanceCount(ResourcePool.class, null, "datacenter", datacenter);
            count += gr.getInstanceCount(VirtualMachine.class, Restriction.withAlias("host"), "host.datacenter", datacenter);
            return count;
        } catch (Throwable t) {
            throw new DatacenterServiceException(t);
        }
    }

    /**
     * Removes the datacenter with the items that only it holds: its networks, datastores,
     * datastore clusters, resource pools and folders. Hosts, clusters and VMs are removed before.
     */
    @Transactional
    public void remove(Datacenter datacenter) throws DatacenterServiceException {
        try {
            Datacenter local = gr.reattach(datacenter);
            if (local == null) {
                return;
            }
            for (Network network : gr.getMultipleByAttribute(Network.class, null, "datacenter", local)) {
                gr.remove(network);
            }
            for (Datastore datastore : gr.getMultipleByAttribute(Datastore.class, null, "datacenter", local)) {
                gr.remove(datastore);
            }
            for (DatastoreCluster datastoreCluster : gr.getMultipleByAttribute(DatastoreCluster.class, null, "datacenter", local)) {
                gr.remove(datastoreCluster);
            }
            List<ResourcePool> pools = new ArrayList<>(gr.getMultipleByAttribute(ResourcePool.class, null, "datacenter", local));
            // nested pools go before the pools that hold them
            pools.sort((a, b) -> Integer.compare(depth(b), depth(a)));
            for (ResourcePool pool : pools) {
                gr.remove(pool);
            }
            List<Folder> folders = new ArrayList<>(gr.getMultipleByAttribute(Folder.class, null, "datacenter", local));
            folders.sort((a, b) -> Integer.compare(depth(b), depth(a)));
            for (Folder folder : folders) {
                gr.remove(folder);
            }
            gr.remove(local);
        } catch (Throwable t) {
            throw new DatacenterServiceException(t);
        }
    }

    @Transactional
    public void remove(Collection<? extends Datacenter> datacenters) throws DatacenterServiceException {
        for (Datacenter datacenter : new ArrayList<>(datacenters)) {
            remove(datacenter);
        }
    }

    private static int depth(ResourcePool pool) {
        int depth = 0;
        for (ResourcePool p = pool.getParentPool(); p != null; p = p.getParentPool()) {
            depth++;
        }
        return depth;
    }

    private static int depth(Folder folder) {
        int depth = 0;
        for (Folder f = folder.getFolder(); f != null; f = f.getFolder()) {
            depth++;
        }
        return depth;
    }
}
