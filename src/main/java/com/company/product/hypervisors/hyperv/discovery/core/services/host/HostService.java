package com.company.product.hypervisors.hyperv.discovery.core.services.host;

import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.identification.HypervIdentificationService;
import com.company.product.hypervisors.hyperv.discovery.core.identification.call.FindLocalHostRequest;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.HostDiscoveryRequest;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.services.HypervService;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the Hyper-V hosts found in a refresh and looks them up.
 */
@Service("HypervHostService")
public class HostService {
    @Autowired
    private GenericResolver gr;
    @Autowired
    private HypervIdentificationService identificationService;


    /**
     * The identity of a live host: its element name, its computer system name as uuid. The BIOS
     * GUID and service tag are left null, as the WS-Man client reads no BIOS data of a host.
     */
    public HostIdentityInfo gatherIdentityInfo(HypervService hypervService, Msvm_ComputerSystem computerSystem, HypervCluster cluster) {
        return new HostIdentityInfo(computerSystem.getElementName(), computerSystem.getName(), null, null);
    }

    /**
     * Creates or updates the host of the context's discovery item that has the computer system's
     * identity. A host in a cluster gets its hostname qualified by the cluster's domain. The host
     * is marked accessible and stamped with the refresh time.
     */
    @Transactional
    public HypervHost discover(HostDiscoveryRequest request) throws HypervDiscoveryServiceException {
        try {
            RefreshContext context = request.getRefreshContext();
            Msvm_ComputerSystem computerSystem = request.getComputerSystem();
            HypervService hypervService = context.getHypervService();
            HypervDiscoveryItem di = gr.reattach(context.getDiscoveryItem());
            HypervCluster cluster = context.getCluster() == null ? null : gr.reattach(context.getCluster());
            DateTime timestamp = context.getTimestamp();

            HostIdentityInfo identity = gatherIdentityInfo(hypervService, computerSystem, cluster);
            HypervHost host = identificationService.findLocalHost(new FindLocalHostRequest().setDi(di).setIdentity(identity).setAllowAlienDi(false));
            if (host == null) {
                host = new HypervHost().setDiscoveryItem(di).setAdded(timestamp);
            }

            String name = computerSystem.getElementName();
            host
                    .setCluster(cluster)
                    .setName(identity.getName())
                    .setUuid(identity.getUuid())
                    .setBiosGuid(identity.getBiosGuid())
                    .setServiceTag(identity.getServiceTag())
                    .setHostname(cluster == null ? name : HypervUtils.resolveHostName(cluster.getFqdn(), name))
                    .setVersion(HypervUtils.getHypervVersionString(hypervService.getHypervHostService().getHypervVersion()))
                    .setUpdated(timestamp);
            host.setCondition(Hierarchical.CONDITION.NORMAL);

            return gr.save(host);
        }
        catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<HypervHost> getByDiscoveryItem(HypervDiscoveryItem di) throws HypervDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(HypervHost.class, null, HypervHost.Fields.discoveryItem, di);
        }
        catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<HypervHost> getByCluster(HypervCluster cluster) throws HypervDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(HypervHost.class, null, HypervHost.Fields.cluster, cluster);
        }
        catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<HypervHost> getByClusterAndHostName(HypervCluster cluster, String hostname) throws HypervDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(HypervHost.class, null, HypervHost.Fields.cluster, cluster, HypervHost.Fields.hostname, hostname);
        }
        catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Marks the host INACCESSIBLE, stamped with the given time.
     */
    @Transactional
    public void markInaccessible(HypervHost host, DateTime timestamp) throws HypervDiscoveryServiceException {
        try {
            HypervHost localHost = gr.reattach(host);
            localHost.setCondition(Hierarchical.CONDITION.INACCESSIBLE);
            localHost.setUpdated(timestamp);
            gr.save(localHost);
        }
        catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }
}
