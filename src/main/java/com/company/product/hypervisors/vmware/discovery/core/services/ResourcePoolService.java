package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.ResourcePoolServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the resource pools that discovery finds below the root pool of a cluster or standalone
 * host, and looks them up. A pool's uuid is its MOR id.
 */
@Service("VmwareResourcePoolService")
public class ResourcePoolService {

    @Autowired
    private GenericResolver gr;

    /**
     * Creates or updates the pool, found by its MOR id in the datacenter of the context, and
     * stamps it with the time of the refresh. A nested pool belongs to the cluster or host of the
     * pool that holds it.
     *
     * @return the pool; null when it has no owner (neither host, cluster nor parent pool)
     */
    @Transactional
    public ResourcePool store(DiscoveryContext context, EsxHost esxHost, Cluster cluster, ResourcePool parentPool,
            com.vmware.vim25.mo.ResourcePool vmwarePool) throws ResourcePoolServiceException {
        try {
            if (esxHost == null && cluster == null && parentPool == null) {
                return null;
            }
            Datacenter datacenter = gr.reattach(context.getDatacenter());
            ResourcePool localParent = parentPool == null ? null : gr.reattach(parentPool);
            EsxHost owningHost = esxHost != null ? gr.reattach(esxHost) : localParent != null ? localParent.getEsxHost() : null;
            Cluster owningCluster = cluster != null ? gr.reattach(cluster) : localParent != null ? localParent.getCluster() : null;

            String morId = vmwarePool.getMOR().getValue();
            ResourcePool pool = gr.getSingleByAttribute(ResourcePool.class, null, "datacenter", datacenter, "morId", morId);
            if (pool == null) {
                pool = new ResourcePool()
                        .setMorId(morId)
                        .setDatacenter(datacenter)
                        .setAdded(context.getTimestamp());
            }
            pool.setUuid(morId)
                    .setName(vmwarePool.getName())
                    .setEsxHost(owningHost)
                    .setCluster(owningCluster)
                    .setParentPool(localParent)
                    .setUpdated(context.getTimestamp());
            pool.setCondition(Hierarchical.CONDITION.NORMAL);
            return gr.save(pool);
        } catch (Throwable t) {
            throw new ResourcePoolServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public ResourcePool getByUuidAndDatacenter(String uuid, Datacenter datacenter) throws ResourcePoolServiceException {
        try {
            return gr.getSingleByAttribute(ResourcePool.class, null, "uuid", uuid, "datacenter", datacenter);
        } catch (Throwable t) {
            throw new ResourcePoolServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<ResourcePool> getByDatacenter(Datacenter datacenter) throws ResourcePoolServiceException {
        try {
            return gr.getMultipleByAttribute(ResourcePool.class, Restriction.NAME_ASC_CI, "datacenter", datacenter);
        } catch (Throwable t) {
            throw new ResourcePoolServiceException(t);
        }
    }

    /**
     * The pools directly in the pool.
     */
    @Transactional(readOnly = true)
    public List<ResourcePool> getResourcePoolContents(ResourcePool pool) throws ResourcePoolServiceException {
        try {
            return gr.getMultipleByAttribute(ResourcePool.class, Restriction.NAME_ASC_CI, "parentPool", pool);
        } catch (Throwable t) {
            throw new ResourcePoolServiceException(t);
        }
    }

    /**
     * The number of pools and VMs directly in the pool.
     */
    @Transactional(readOnly = true)
    public int countDescendants(ResourcePool pool) throws ResourcePoolServiceException {
        try {
            int count = gr.getInstanceCount(ResourcePool.class, null, "parentPool", pool);
            count += gr.getInstanceCount(VirtualMachine.class, null, "resourcePool", pool);
            return count;
        } catch (Throwable t) {
            throw new ResourcePoolServiceException(t);
        }
    }

    /**
     * Removes the pool with the pools nested in it; the VMs in them are left without a pool.
     */
    @Transactional
    public void remove(ResourcePool pool) throws ResourcePoolServiceException {
        try {
            ResourcePool local = gr.reattach(pool);
            if (local == null) {
                return;
            }
            for (ResourcePool child : getResourcePoolContents(local)) {
                remove(child);
            }
            for (VirtualMachine vm : gr.getMultipleByAttribute(VirtualMachine.class, null, "resourcePool", local)) {
                vm.setResourcePool(null);
                gr.save(vm);
            }
            gr.remove(local);
        } catch (ResourcePoolServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new ResourcePoolServiceException(t);
        }
    }

    /**
     * Removes every pool of the datacenter.
     */
    @Transactional
    public void removeAllByDatacenter(Datacenter datacenter) throws ResourcePoolServiceException {
        try {
            List<ResourcePool> topLevel = new ArrayList<>(
                    gr.getMultipleByAttribute(ResourcePool.class, null, "datacenter", datacenter, "parentPool", null));
            for (ResourcePool pool : topLevel) {
                remove(pool);
            }
        } catch (ResourcePoolServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new ResourcePoolServiceException(t);
        }
    }
}
