package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.ClusterServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.vmware.vim25.mo.ClusterComputeResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the host clusters that discovery finds and looks them up. A cluster's uuid is its MOR id.
 */
@Service("VmwareClusterService")
public class ClusterService {

    @Autowired
    private GenericResolver gr;

    /**
     * Creates or updates the cluster, found by its MOR id in the datacenter of the context, marks
     * it accessible and stamps it with the time of the refresh.
     *
     * @param parent the host folder holding the cluster; null when it is at the top of the folder
     */
    @Transactional
    public Cluster store(DiscoveryContext context, Folder parent, ClusterComputeResource vmwareCluster)
            throws ClusterServiceException {
        try {
            Datacenter datacenter = gr.reattach(context.getDatacenter());
            String morId = vmwareCluster.getMOR().getValue();
            Cluster cluster = gr.getSingleByAttribute(Cluster.class, null, "datacenter", datacenter, "morId", morId);
            if (cluster == null) {
                cluster = new Cluster()
                        .setMorId(morId)
                        .setDatacenter(datacenter)
                        .setAdded(context.getTimestamp());
            }
            cluster.setUuid(morId)
                    .setName(vmwareCluster.getName())
                    .setFolder(parent == null ? null : gr.reattach(parent))
                    .setUpdated(context.getTimestamp());
            cluster.setCondition(Hierarchical.CONDITION.NORMAL);
            return gr.save(cluster);
        } catch (Throwable t) {
            throw new ClusterServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<Cluster> getForDatacenter(Datacenter datacenter) throws ClusterServiceException {
        try {
            return gr.getMultipleByAttribute(Cluster.class, Restriction.NAME_ASC_CI, "datacenter", datacenter);
        } catch (Throwable t) {
            throw new ClusterServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<Cluster> getByVc(VirtualCenter vc) throws ClusterServiceException {
        try {
            return gr.getMultipleByAttribute(Cluster.class, Restriction.withAlias("datacenter"),
                    "datacenter.virtualCenter", vc);
        } catch (Throwable t) {
            throw new ClusterServiceException(t);
        }
    }

    /**
     * The clusters directly in the host folder.
     */
    @Transactional(readOnly = true)
    public List<Cluster> getFolderContents(Folder folder) throws ClusterServiceException {
        try {
            return gr.getMultipleByAttribute(Cluster.class, Restriction.NAME_ASC_CI, "folder", folder);
        } catch (Throwable t) {
            throw new ClusterServiceException(t);
        }
    }

    /**
     * The accessible host of the cluster that comes first by host name; null when none is
     * accessible.
     */
    @Transactional(readOnly = true)
    public EsxHost getFirstAvailableEsxHostOrderedByHostname(Cluster cluster) throws ClusterServiceException {
        try {
            List<EsxHost> hosts = gr.getMultipleByAttribute(EsxHost.class, Restriction.asc("hostname"),
                    "cluster", cluster, "condition", Hierarchical.CONDITION.NORMAL);
            for (EsxHost host : hosts) {
                if (host.isAccessible()) {
                    return host;
                }
            }
            return null;
        } catch (Throwable t) {
            throw new ClusterServiceException(t);
        }
    }

    /**
     * The number of hosts, resource pools and VMs in the cluster.
     */
    @Transactional(readOnly = true)
    public int countDescendants(Cluster cluster) throws ClusterServiceException {
        try {
            int count = gr.getInstanceCount(EsxHost.class, null, "cluster", cluster);
            count += gr.getInstanceCount(ResourcePool.class, null, "cluster", cluster);
            count += gr.getInstanceCount(VirtualMachine.class, null, "cluster", cluster);
            return count;
        } catch (Throwable t) {
            throw new ClusterServiceException(t);
        }
    }

    /**
     * Removes the cluster; its hosts, resource pools and VMs are removed before.
     */
    @Transactional
    public void remove(Cluster cluster) throws ClusterServiceException {
        try {
            Cluster local = gr.reattach(cluster);
            if (local != null) {
                gr.remove(local);
            }
        } catch (Throwable t) {
            throw new ClusterServiceException(t);
        }
    }

    @Transactional
    public void remove(Collection<? extends Cluster> clusters) throws ClusterServiceException {
        for (Cluster cluster : new ArrayList<>(clusters)) {
            remove(cluster);
        }
    }
}
