package com.company.product.hypervisors.nutanix.discovery.core.services;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.services.core.dao.GenericResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads the stored Nutanix clusters. Each public method wraps any failure in a
 * NutanixDiscoveryServiceException.
 */
@Service("NutanixClusterService")
public class ClusterService {

    @Autowired
    private GenericResolver gr;

    public List<NutanixCluster> getByDiscoveryItem(NutanixDiscoveryItem discoveryItem) throws NutanixDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(NutanixCluster.class, null, NutanixCluster.COLUMN_DI, discoveryItem);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * The number of items in the cluster: its hosts and its VMs.
     */
    public int countDescendants(NutanixCluster cluster) throws NutanixDiscoveryServiceException {
        try {
            return gr.getInstanceCount(NutanixHost.class, null, NutanixHost.COLUMN_CLUSTER, cluster)
                    + gr.getInstanceCount(VirtualMachine.class, null, "cluster", cluster);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }
}
