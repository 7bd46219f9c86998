package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.hypervisors.vcloud.discovery.core.model.Datastore;
import com.company.product.hypervisors.vcloud.discovery.core.model.Host;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.services.core.dao.GenericResolver;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads and removes the stored vCenters attached to a vCloud Director.
 */
@Service("VcloudVirtualCenterService")
public class VirtualCenterService {

    private static final String DISCOVERY_ITEM = "discoveryItem";
    private static final String VIRTUAL_CENTER = "virtualCenter";

    @Autowired
    private GenericResolver gr;

    /**
     * The vCenters stored under the discovery item.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public List<VirtualCenter> getWithDiscoveryItem(VcloudDiscoveryItem di) {
        return gr.getMultipleByAttribute(VirtualCenter.class, null, DISCOVERY_ITEM, di);
    }

    /**
     * Removes the vCenters with their hosts and datastores, skipping those already gone. The VMs
     * on them must be removed first.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void remove(Collection<VirtualCenter> virtualCenters) {
        for (VirtualCenter virtualCenter : virtualCenters) {
            VirtualCenter local = gr.reattach(virtualCenter);
            if (local == null) {
                continue;
            }
            for (Host host : gr.getMultipleByAttribute(Host.class, null, VIRTUAL_CENTER, local)) {
                gr.remove(host);
            }
            for (Datastore datastore : gr.getMultipleByAttribute(Datastore.class, null, VIRTUAL_CENTER, local)) {
                gr.remove(datastore);
            }
            gr.remove(local);
        }
    }
}
