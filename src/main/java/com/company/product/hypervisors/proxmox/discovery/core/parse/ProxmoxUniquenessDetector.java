package com.company.product.hypervisors.proxmox.discovery.core.parse;

import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.libs.proxmox.model.Cluster;
import com.company.product.libs.proxmox.model.Node;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Tells whether the host or cluster a discovery item points to is already in the inventory: as
 * the item itself, as another item, or not at all.
 */
@Component
public class ProxmoxUniquenessDetector {

    @Autowired
    private GenericResolver gr;

    /**
     * The node of a standalone host. A standalone host lists exactly one node; a host that lists
     * none fails.
     */
    public Node getNode(ProxmoxService proxmoxService, ProxmoxDiscoveryItem di) throws ProxmoxDiscoveryServiceException {
        try {
            final List<Node> nodes = proxmoxService.getNodes().getNodes();
            if (nodes == null || nodes.isEmpty()) {
                throw new ProxmoxDiscoveryServiceException(Lang.get("proxmox.services.discovery.host.not.found", di.getHost()));
            }
            return nodes.get(0);
        } catch (ProxmoxDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * In cluster mode the cluster is matched by uuid and name; otherwise the standalone host is
     * matched by its node uuid and the address it is reached at. A match owned by the item itself
     * wins over any duplicate.
     */
    public UniquenessAssessmentResult isHostOrClusterUnique(ProxmoxService proxmoxService, ProxmoxDiscoveryItem di,
            boolean isClusterMode, String proxmoxVersion) throws ProxmoxDiscoveryServiceException {
        try {
            final List<ProxmoxDiscoveryItem> owners = new ArrayList<>();
            if (isClusterMode) {
                final Cluster cluster = ProxmoxUtils.getCluster(proxmoxService).getCluster();
                final String uuid = ProxmoxUtils.getClusterUuid(cluster);
                gr.read(() -> {
                    for (ProxmoxCluster stored : gr.getMultipleByAttribute(ProxmoxCluster.class, null, "uuid", uuid)) {
                        if (StringUtils.equals(stored.getName(), cluster.getName()) && stored.getDiscoveryItem() != null) {
                            owners.add(stored.getDiscoveryItem());
                        }
                    }
                });
            } else {
                final Node node = getNode(proxmoxService, di);
                gr.read(() -> {
                    for (ProxmoxHost stored : gr.getMultipleByAttribute(ProxmoxHost.class, null, "uuid", node.getId())) {
                        final ProxmoxDiscoveryItem owner = stored.getDiscoveryItem();
                        if (stored.getCluster() == null && owner != null && StringUtils.equalsIgnoreCase(owner.getHost(), di.getHost())) {
                            owners.add(owner);
                        }
                    }
                });
            }
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() {
                    ProxmoxDiscoveryItem alienItem = null;
                    for (ProxmoxDiscoveryItem owner : owners) {
                        if (di.getId() != null && di.getId().equals(owner.getId())) {
                            return (T) new UniquenessAssessmentResult(UniquenessAssessmentResult.RESULT.MATCH_FOUND, null);
                        }
                        alienItem = owner;
                    }
                    return alienItem != null
                            ? (T) new UniquenessAssessmentResult(UniquenessAssessmentResult.RESULT.DUPLICATE_FOUND, alienItem)
                            : (T) new UniquenessAssessmentResult(UniquenessAssessmentResult.RESULT.NOTHING_FOUND, null);
                }
            });
        } catch (ProxmoxDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }
}
