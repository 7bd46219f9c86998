package com.company.product.hypervisors.hyperv.discovery.core.identification;

import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.identification.call.FindLocalHostRequest;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.ClusterService;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostIdentityInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Finds the stored host or VM that a live Hyper-V object is.
 */
@Service("HypervIdentificationService")
public class HypervIdentificationService {
    @Autowired
    private GenericResolver gr;
    @Autowired
    private ClusterService clusterService;


    /**
     * The stored host with the identity's uuid (and BIOS GUID, when the identity has one). A host
     * under the request's discovery item is preferred; a host under another item is returned only
     * when the request allows alien items. Null when no host matches.
     */
    @Transactional(readOnly = true)
    public HypervHost findLocalHost(FindLocalHostRequest request) throws HypervDiscoveryServiceException {
        try {
            HostIdentityInfo identity = request.getIdentity();
            if (identity.getUuid() == null) {
                return null;
            }

            List<HypervHost> candidates = gr.getMultipleByAttribute(HypervHost.class, null, HypervHost.Fields.uuid, identity.getUuid());
            HypervHost alien = null;
            for (HypervHost candidate : candidates) {
                if (identity.getBiosGuid() != null && candidate.getBiosGuid() != null && !identity.getBiosGuid().equalsIgnoreCase(candidate.getBiosGuid())) {
                    continue;
                }
                if (request.getDi().sharesSameDiscoveryItem(candidate.getDiscoveryItem())) {
                    return candidate;
                }
                if (alien == null) {
                    alien = candidate;
                }
            }

            return request.isAllowAlienDi() ? alien : null;
        }
        catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * The stored VM with this uuid: on any host of the discovery item's cluster for a clustered VM
     * (falling back to the host when the item has no cluster), otherwise on the given host. Null
     * when none is stored.
     */
    @Transactional(readOnly = true)
    public VirtualMachine findLocalVm(String uuid, HypervDiscoveryItem di, HypervHost host, boolean clustered) throws HypervDiscoveryServiceException {
        try {
            HypervCluster cluster = clustered ? clusterService.getByDiscoveryItem(di) : null;
            if (cluster != null) {
                return gr.getSingleByAttribute(VirtualMachine.class, Restriction.withAlias(VirtualMachine.Fields.host),
                        VirtualMachine.Fields.host + "." + HypervHost.Fields.cluster, cluster, VirtualMachine.Fields.uuid, uuid);
            }

            return gr.getSingleByAttribute(VirtualMachine.class, null, VirtualMachine.Fields.host, host, VirtualMachine.Fields.uuid, uuid);
        }
        catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }
}
