package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.vmware.vim25.NetworkSummary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the networks (standard and distributed port groups) that discovery finds in a datacenter
 * and looks them up. A network's uuid is its MOR id.
 */
@Service("VmwareNetworkService")
public class NetworkService {

    @Autowired
    private GenericResolver gr;

    /**
     * Creates or updates the network, found by its MOR id in the datacenter of the context, and
     * stamps it with the time of the refresh. An inaccessible network is stored as such.
     */
    @Transactional
    public Network store(DiscoveryContext context, com.vmware.vim25.mo.Network vmwareNetwork) throws VmwareDiscoveryServiceException {
        try {
            Datacenter datacenter = gr.reattach(context.getDatacenter());
            String morId = vmwareNetwork.getMOR().getValue();
            Network network = gr.getSingleByAttribute(Network.class, null, "datacenter", datacenter, "morId", morId);
            if (network == null) {
                network = new Network()
                        .setMorId(morId)
                        .setDatacenter(datacenter)
                        .setAdded(context.getTimestamp());
            }
            NetworkSummary summary = vmwareNetwork.getSummary();
            network.setUuid(morId)
                    .setName(summary != null && summary.getName() != null ? summary.getName() : vmwareNetwork.getName())
                    .setUpdated(context.getTimestamp());
            network.setCondition(summary == null || summary.isAccessible()
                    ? Hierarchical.CONDITION.NORMAL : Hierarchical.CONDITION.INACCESSIBLE);
            return gr.save(network);
        } catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        }
    }

    /**
     * The networks of the datacenter; networks hang directly below their datacenter.
     */
    @Transactional(readOnly = true)
    public List<Network> getTopLevel(Datacenter datacenter) throws VmwareDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(Network.class, Restriction.NAME_ASC_CI, "datacenter", datacenter);
        } catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        }
    }

    /**
     * Removes the network after unlinking it from the hosts and virtual NICs that use it.
     */
    @Transactional
    public void remove(Network network) throws VmwareDiscoveryServiceException {
        try {
            Network local = gr.reattach(network);
            if (local == null) {
                return;
            }
            for (EsxHost host : gr.getMultipleByAttribute(EsxHost.class, null, "datacenter", local.getDatacenter())) {
                if (host.getNetworks().removeIf(n -> n.getId().equals(local.getId()))) {
                    gr.save(host);
                }
            }
            for (VirtualNic nic : gr.getMultipleByAttribute(VirtualNic.class, null, "network", local)) {
                nic.setNetwork(null);
                gr.save(nic);
            }
            gr.remove(local);
        } catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        }
    }

    @Transactional
    public void remove(Collection<? extends Network> networks) throws VmwareDiscoveryServiceException {
        for (Network network : new ArrayList<>(networks)) {
            remove(network);
        }
    }
}
