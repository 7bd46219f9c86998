package com.company.product.hypervisors.vmware.discovery.core.merge;

import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.parse.EsxMergeInfo;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.EsxHostServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Moves a standalone ESXi host of the inventory under the vCenter that now manages it, keeping
 * its id (and so the jobs and recovery points that refer to it) and its VMs. The host takes the
 * MOR id, datacenter, cluster and folder it has under the vCenter; its VMs follow it.
 */
@Component
public class StandaloneEsxHostMerger {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Transactional
    public EsxHost merge(EsxMergeInfo info, Cluster cluster, Folder folder, DiscoveryContext context)
            throws EsxHostServiceException {
        try {
            EsxHost host = gr.reattach(info.getEsxHost());
            Datacenter datacenter = gr.reattach(context.getDatacenter());
            String morId = info.getHostSystem().getMOR().getValue();
            alerter.l7info("vmware.services.discovery.esx.merge", host.getName(),
                    info.getStandaloneDi() == null ? null : info.getStandaloneDi().getHost(), morId);

            // the host's own resource pools belong to the standalone datacenter and are left to it
            for (ResourcePool pool : gr.getMultipleByAttribute(ResourcePool.class, null, "esxHost", host)) {
                pool.setEsxHost(null);
                gr.save(pool);
            }

            host.setMorId(morId)
                    .setDatacenter(datacenter)
                    .setVirtualCenter(context.getVirtualCenter() == null ? null : gr.reattach(context.getVirtualCenter()))
                    .setCluster(cluster == null ? null : gr.reattach(cluster))
                    .setFolder(folder == null ? null : gr.reattach(folder))
                    .setUpdated(context.getTimestamp());
            host.getDatastores().clear();
            host.getNetworks().clear();
            host.setCondition(Hierarchical.CONDITION.NORMAL);
            host = gr.save(host);

            for (VirtualMachine vm : gr.getMultipleByAttribute(VirtualMachine.class, null, "host", host)) {
                vm.setCluster(host.getCluster())
                        .setFolder(null)
                        .setResourcePool(null);
                gr.save(vm);
            }

            context.getEsxHosts().put(morId, host);
            context.getFoundEsxHosts().add(host.getId());
            context.getEsxHostsToMerge().remove(morId);
            return host;
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }
}
