package com.company.product.hypervisors.proxmox.discovery.core.identification;

import com.company.product.hypervisors.proxmox.discovery.core.identification.call.FindLocalHostRequest;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostIdentityInfo;
import com.company.product.services.core.dao.GenericResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Finds the stored host or VM that a discovered node or VM stands for. Hosts are identified by
 * their node uuid, VMs by their SMBIOS uuid, within the host or, for clustered VMs, the cluster.
 * Callers run it inside their own unit of work.
 */
@Service("ProxmoxIdentificationService")
public class ProxmoxIdentificationService {

    @Autowired
    private GenericResolver gr;

    /**
     * A host of the request's discovery item with the identity's uuid. When none exists and alien
     * items are allowed, a host with that uuid under another discovery item. Null when nothing
     * matches.
     */
    public ProxmoxHost findLocalHost(FindLocalHostRequest request) {
        final HostIdentityInfo identity = request.getIdentity();
        if (identity == null || identity.getUuid() == null) {
            return null;
        }
        final ProxmoxDiscoveryItem di = request.getDi();
        final List<ProxmoxHost> candidates = gr.getMultipleByAttribute(ProxmoxHost.class, null, "uuid", identity.getUuid());
        ProxmoxHost alien = null;
        for (ProxmoxHost candidate : candidates) {
            final ProxmoxDiscoveryItem candidateDi = candidate.getDiscoveryItem();
            if (di != null && candidateDi != null && di.getId() != null && di.getId().equals(candidateDi.getId())) {
                return candidate;
            }
            if (alien == null) {
                alien = candidate;
            }
        }
        return request.isAllowAlienDi() ? alien : null;
    }

    /**
     * The VM with the uuid on the host or, when clustered, on any host of the host's cluster (a
     * clustered VM may have migrated to another node). Null when nothing matches.
     */
    public VirtualMachine findLocalVm(String uuid, ProxmoxDiscoveryItem di, ProxmoxHost host, boolean clustered) {
        if (uuid == null || host == null) {
            return null;
        }
        final List<VirtualMachine> candidates = gr.getMultipleByAttribute(VirtualMachine.class, null, "uuid", uuid);
        for (VirtualMachine candidate : candidates) {
            final ProxmoxHost candidateHost = candidate.getHost();
            if (candidateHost == null) {
                continue;
            }
            if (host.getId() != null && host.getId().equals(candidateHost.getId())) {
                return candidate;
            }
            if (clustered && host.getCluster() != null && candidateHost.getCluster() != null
                    && host.getCluster().getId().equals(candidateHost.getCluster().getId())) {
                return candidate;
            }
            if (clustered && di != null && candidateHost.getDiscoveryItem() != null
                    && di.getId() != null && di.getId().equals(candidateHost.getDiscoveryItem().getId())) {
                return candidate;
            }
        }
        return null;
    }
}
