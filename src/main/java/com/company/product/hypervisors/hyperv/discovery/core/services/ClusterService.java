package com.company.product.hypervisors.hyperv.discovery.core.services;

import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.ClusterDiscoveryRequest;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;

import intel.management.wsman.core.model.mscluster.MSCluster_Cluster;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the failover cluster behind a discovery item and looks it up.
 */
@Service("HypervClusterService")
public class ClusterService {
    @Autowired
    private GenericResolver gr;


    /**
     * The cluster of the discovery item, or null for an item that has none.
     */
    @Transactional(readOnly = true)
    public HypervCluster getByDiscoveryItem(HypervDiscoveryItem di) throws HypervDiscoveryServiceException {
        try {
            return gr.getSingleByAttribute(HypervCluster.class, null, HypervCluster.Fields.discoveryItem, di);
        }
        catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * The stored cluster with this uuid (its FQDN, see HypervUtils.getClusterUuid), under any
     * discovery item; null when none is stored.
     */
    @Transactional(readOnly = true)
    public HypervCluster getByUuid(String uuid) throws HypervDiscoveryServiceException {
        try {
            return gr.getSingleByAttribute(HypervCluster.class, null, HypervCluster.Fields.uuid, uuid);
        }
        catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Creates or updates the cluster of the discovery item from what the cluster reports, marks it
     * accessible and stamps it with the refresh time.
     */
    @Transactional
    public HypervCluster discover(ClusterDiscoveryRequest request) throws HypervDiscoveryServiceException {
        try {
            HypervDiscoveryItem di = gr.reattach(request.getDiscoveryItem());
            MSCluster_Cluster hypervCluster = request.getCluster();

            HypervCluster cluster = getByDiscoveryItem(di);
            if (cluster == null) {
                cluster = new HypervCluster().setDiscoveryItem(di);
            }

            cluster
                    .setName(hypervCluster.getName())
                    .setUuid(HypervUtils.getClusterUuid(hypervCluster))
                    .setFqdn(hypervCluster.getFqdn())
                    .setVersion(HypervUtils.getHypervVersionString(request.getHypervService().getHypervHostService().getHypervVersion()))
                    .setUpdated(request.getTimestamp());
            cluster.setCondition(Hierarchical.CONDITION.NORMAL);

            return gr.save(cluster);
        }
        catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }
}
