package com.company.product.hypervisors.proxmox.discovery.core.services.host;

import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.identification.ProxmoxIdentificationService;
import com.company.product.hypervisors.proxmox.discovery.core.identification.call.FindLocalHostRequest;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.HostDiscoveryRequest;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.libs.proxmox.model.Node;
import com.company.product.libs.proxmox.model.NodeStatus;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates, updates and looks up Proxmox hosts (nodes). A clustered host hangs under its cluster, a
 * standalone one directly under its discovery item and carries the item's name.
 */
@Service("ProxmoxHostService")
public class HostService {

    private static final long BYTES_PER_MB = 1024L * 1024L;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private ProxmoxIdentificationService identificationService;

    @Transactional(readOnly = true)
    public List<ProxmoxHost> getByCluster(ProxmoxCluster cluster) throws ProxmoxDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(ProxmoxHost.class, Restriction.NAME_ASC_CI, "cluster", cluster);
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * Hosts whose own discovery item reference is the given item.
     */
    @Transactional(readOnly = true)
    public List<ProxmoxHost> getByDiscoveryItemDirectly(ProxmoxDiscoveryItem di) throws ProxmoxDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(ProxmoxHost.class, Restriction.NAME_ASC_CI, "discoveryItem", di);
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * Every host of the discovery item: those that reference it and those of its clusters, each
     * once.
     */
    @Transactional(readOnly = true)
    public List<ProxmoxHost> getByDiscoveryItem(ProxmoxDiscoveryItem di) throws ProxmoxDiscoveryServiceException {
        try {
            final List<ProxmoxHost> hosts = new ArrayList<>(getByDiscoveryItemDirectly(di));
            for (ProxmoxCluster cluster : gr.getMultipleByAttribute(ProxmoxCluster.class, null, "discoveryItem", di)) {
                for (ProxmoxHost host : getByCluster(cluster)) {
                    if (hosts.stream().noneMatch(h -> h.getId().equals(host.getId()))) {
                        hosts.add(host);
                    }
                }
            }
            return hosts;
        } catch (ProxmoxDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<ProxmoxHost> getByClusterAndHostUuid(ProxmoxCluster cluster, String uuid) throws ProxmoxDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(ProxmoxHost.class, null, "cluster", cluster, "uuid", uuid);
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * Stamps the host INACCESSIBLE at the given time.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void markInaccessible(ProxmoxHost host, DateTime timestamp) throws ProxmoxDiscoveryServiceException {
        try {
            final ProxmoxHost localHost = gr.reattach(host);
            localHost.setUpdated(timestamp);
            localHost.setCondition(Hierarchical.CONDITION.INACCESSIBLE);
            gr.save(localHost);
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * What identifies the node: a standalone node takes the discovery item's name, a clustered one
     * its node name. The host name is the node's address when the API reports one.
     */
    public HostIdentityInfo gatherIdentityInfo(ProxmoxService proxmoxService, Node node, String nodeVersion, ProxmoxDiscoveryItem di)
            throws ProxmoxDiscoveryServiceException {
        try {
            return identityOf(node, nodeVersion, di, ProxmoxUtils.hasClusterInfo(proxmoxService));
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * Any failure, checked or not, is wrapped and rolls back the whole discovery write.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public ProxmoxHost discover(HostDiscoveryRequest request) throws ProxmoxDiscoveryServiceException {
        try {
            final RefreshContext context = request.getRefreshContext();
            final Node node = request.getNode();
            final ProxmoxService proxmoxService = context.getProxmoxService();
            final ProxmoxDiscoveryItem di = gr.reattach(context.getDiscoveryItem());
            final ProxmoxCluster cluster = context.getCluster() == null ? null : gr.reattach(context.getCluster());

            alerter.l7info(Options.prefixedBy(di), "proxmox.services.host.start", node.getNode(), node.getId());

            final String version = ProxmoxUtils.getVersion(proxmoxService.getNodeVersion(node.getNode()));
            final HostIdentityInfo identity = identityOf(node, version, di, cluster != null);

            ProxmoxHost host = identificationService.findLocalHost(new FindLocalHostRequest()
                    .setDi(di)
                    .setIdentity(identity)
                    .setAllowAlienDi(false));
            if (host == null) {
                host = new ProxmoxHost()
                        .setUuid(identity.getUuid())
                        .setAdded(context.getTimestamp());
            }
            // Every host keeps its discovery item; a clustered one also points at its cluster.
            host.setDiscoveryItem(di).setCluster(cluster);

            final NodeStatus status = proxmoxService.getNodeStatus(node.getNode());
            host.setName(identity.getName())
                    .setUuid(identity.getUuid())
                    .setHostname(identity.getHostname())
                    .setVersion(version)
                    .setCoreCount(status.getCores() != null ? status.getCores() : 0)
                    .setSocketCount(status.getSockets() != null ? status.getSockets() : 0)
                    .setMemorySize(status.getMemoryTotal() != null ? status.getMemoryTotal() / BYTES_PER_MB : 0L)
                    .setUpdated(context.getTimestamp());
            // An offline node is kept but reported inaccessible.
            host.setCondition(ProxmoxUtils.isHostOnline(node.getStatus()) ? Hierarchical.CONDITION.NORMAL : Hierarchical.CONDITION.INACCESSIBLE);

            final ProxmoxHost saved = gr.save(host);
            alerter.l7info(Options.prefixedBy(di), "proxmox.services.host.end", saved.getName(), saved.toString());
            return saved;
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    private static HostIdentityInfo identityOf(Node node, String version, ProxmoxDiscoveryItem di, boolean clustered) {
        final String name = clustered ? node.getNode() : di.getName();
        final String hostname = node.getIp() != null && !node.getIp().isEmpty() ? node.getIp() : node.getNode();
        return new HostIdentityInfo(name, node.getId(), hostname, version);
    }
}
