package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VirtualCenterServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the vCenter behind a discovery item and looks it up.
 */
@Service("VmwareVirtualCenterService")
public class VirtualCenterService {

    @Autowired
    private GenericResolver gr;

    /**
     * The vCenter of the discovery item; null for a standalone ESXi host.
     */
    @Transactional(readOnly = true)
    public VirtualCenter getWithDiscoveryItem(VmwareDiscoveryItem di) throws VirtualCenterServiceException {
        try {
            return gr.getSingleByAttribute(VirtualCenter.class, Restriction.asc("id"), "discoveryItem", di);
        } catch (Throwable t) {
            throw new VirtualCenterServiceException(t);
        }
    }

    /**
     * Every vCenter stored for the discovery item; more than one only after a vCenter was
     * replaced behind the same address.
     */
    @Transactional(readOnly = true)
    public List<VirtualCenter> getAllWithDiscoveryItem(VmwareDiscoveryItem di) throws VirtualCenterServiceException {
        try {
            return gr.getMultipleByAttribute(VirtualCenter.class, Restriction.asc("id"), "discoveryItem", di);
        } catch (Throwable t) {
            throw new VirtualCenterServiceException(t);
        }
    }

    /**
     * The vCenters stored with the instance uuid, under any discovery item.
     */
    @Transactional(readOnly = true)
    public List<VirtualCenter> getByInstanceUuid(String instanceUuid) throws VirtualCenterServiceException {
        try {
            return gr.getMultipleByAttribute(VirtualCenter.class, Restriction.asc("id"), "instanceUuid", instanceUuid);
        } catch (Throwable t) {
            throw new VirtualCenterServiceException(t);
        }
    }

    /**
     * Creates or updates the vCenter of the discovery item from what the server reports about
     * itself, marks it accessible and stamps it with the refresh time.
     *
     * @param update whether an existing vCenter of the discovery item is updated; when false a
     *               vCenter is created even if one is stored (a new discovery item has none)
     */
    @Transactional
    public VirtualCenter store(ServiceInstance si, VmwareDiscoveryItem di, boolean update) throws VirtualCenterServiceException {
        try {
            VmwareDiscoveryItem localDi = gr.reattach(di);
            AboutInfo about = si.getAboutInfo();
            DateTime now = DatetimeUtils.getCurrentDatetime();

            VirtualCenter vc = update ? getWithDiscoveryItem(localDi) : null;
            if (vc == null) {
                vc = new VirtualCenter()
                        .setDiscoveryItem(localDi)
                        .setAdded(now);
            }
            String rootMorId = si.getRootFolder().getMOR().getValue();
            vc.setMorId(rootMorId)
                    .setUuid(about.getInstanceUuid() != null ? about.getInstanceUuid() : localDi.getHost() + "/" + rootMorId)
                    .setInstanceUuid(about.getInstanceUuid())
                    .setName(localDi.getHost())
                    .setVersion(about.getVersion())
                    .setUpdated(now);
            vc.setCondition(Hierarchical.CONDITION.NORMAL);
            return gr.save(vc);
        } catch (Throwable t) {
            throw new VirtualCenterServiceException(t);
        }
    }

    @Transactional
    public void remove(VirtualCenter vc) throws VirtualCenterServiceException {
        try {
            VirtualCenter local = gr.reattach(vc);
            if (local != null) {
                gr.remove(local);
            }
        } catch (Throwable t) {
            throw new VirtualCenterServiceException(t);
        }
    }

    /**
     * The number of items (datacenters, folders, clusters, hosts and VMs) that the vCenter holds.
     */
    @Transactional(readOnly = true)
    public int countDescendants(VirtualCenter vc) throws VirtualCenterServiceException {
        try {
            int count = gr.getInstanceCount(Datacenter.class, null, "virtualCenter", vc);
            count += gr.getInstanceCount(Folder.class, null, "virtualCenter", vc);
            count += gr.getInstanceCount(EsxHost.class, null, "virtualCenter", vc);
            count += gr.getInstanceCount(Cluster.class, Restriction.withAlias("datacenter"), "datacenter.virtualCenter", vc);
            count += gr.getInstanceCount(VirtualMachine.class, Restriction.withAlias("host"), "host.virtualCenter", vc);
            return count;
        } catch (Throwable t) {
            throw new VirtualCenterServiceException(t);
        }
    }
}
