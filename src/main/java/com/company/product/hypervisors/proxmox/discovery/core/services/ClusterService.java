package com.company.product.hypervisors.proxmox.discovery.core.services;

import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.ClusterDiscoveryRequest;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.libs.proxmox.model.Cluster;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates or updates the cluster record of a discovery item from the API's cluster answer. A
 * discovery item has at most one cluster.
 */
@Service("ProxmoxClusterService")
public class ClusterService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /**
     * The cluster of the discovery item, or null for a standalone host.
     */
    @Transactional(readOnly = true)
    public ProxmoxCluster getByDiscoveryItem(ProxmoxDiscoveryItem di) throws ProxmoxDiscoveryServiceException {
        try {
            final List<ProxmoxCluster> clusters = gr.getMultipleByAttribute(ProxmoxCluster.class, null, "discoveryItem", di);
            return clusters.isEmpty() ? null : clusters.get(0);
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * The cluster is matched by its uuid within the discovery item; the added time is set only on
     * first discovery, and every discovery resets the condition to NORMAL.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public ProxmoxCluster discover(ClusterDiscoveryRequest request) throws ProxmoxDiscoveryServiceException {
        try {
            final ProxmoxDiscoveryItem di = gr.reattach(request.getDiscoveryItem());
            final Cluster proxmoxCluster = request.getClusterResponse() == null ? null : request.getClusterResponse().getCluster();
            if (proxmoxCluster == null) {
                throw new ProxmoxDiscoveryServiceException(Lang.get("proxmox.services.cluster.not.found", di.getName()));
            }
            final String uuid = ProxmoxUtils.getClusterUuid(proxmoxCluster);

            alerter.l7info(Options.prefixedBy(di), "proxmox.services.cluster.start", proxmoxCluster.getName(), uuid);

            final List<ProxmoxCluster> clusters = gr.getMultipleByAttribute(ProxmoxCluster.class, null,
                    "discoveryItem", di, "uuid", uuid);
            final ProxmoxCluster cluster;
            if (clusters.isEmpty()) {
                cluster = new ProxmoxCluster()
                        .setDiscoveryItem(di)
                        .setUuid(uuid)
                        .setAdded(request.getTimestamp());
            } else {
                // Two stored rows for the same uuid abort the refresh instead of picking one.
                if (clusters.size() != 1) {
                    throw new ProxmoxDiscoveryServiceException(Lang.get("proxmox.services.cluster.duplicate.uuid", uuid));
                }
                cluster = clusters.get(0);
            }
            cluster.setName(proxmoxCluster.getName())
                    .setVersion(request.getProxmoxVersion())
                    .setUpdated(request.getTimestamp());
            cluster.setCondition(Hierarchical.CONDITION.NORMAL);
            final ProxmoxCluster saved = gr.save(cluster);

            alerter.l7info(Options.prefixedBy(di), "proxmox.services.cluster.end", saved.getName(), saved.toString());
            return saved;
        } catch (ProxmoxDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }
}
