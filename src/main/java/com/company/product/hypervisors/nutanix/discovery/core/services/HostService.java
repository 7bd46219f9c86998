package com.company.product.hypervisors.nutanix.discovery.core.services;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.services.core.dao.GenericResolver;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads the stored Nutanix hosts. Each public method wraps any failure in a
 * NutanixDiscoveryServiceException.
 */
@Service("NutanixHostService")
public class HostService {

    @Autowired
    private GenericResolver gr;

    /**
     * The hosts of the discovery item: those that belong to it directly and those of its clusters.
     */
    public List<NutanixHost> getByDiscoveryItem(NutanixDiscoveryItem discoveryItem) throws NutanixDiscoveryServiceException {
        try {
            List<NutanixHost> hosts = new ArrayList<>(gr.getMultipleByAttribute(NutanixHost.class, null, NutanixHost.COLUMN_DI, discoveryItem));
            List<NutanixCluster> clusters = gr.getMultipleByAttribute(NutanixCluster.class, null, NutanixCluster.COLUMN_DI, discoveryItem);
            for (NutanixHost host : clusters.isEmpty() ? List.<NutanixHost>of()
                    : gr.getMultipleByAttribute(NutanixHost.class, null, NutanixHost.COLUMN_CLUSTER, clusters)) {
                if (!hosts.contains(host)) {
                    hosts.add(host);
                }
            }
            return hosts;
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * The hosts of the discovery item with the uuid; normally none or one.
     */
    public List<NutanixHost> getByUuid(NutanixDiscoveryItem discoveryItem, String uuid) throws NutanixDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(NutanixHost.class, null, NutanixHost.COLUMN_DI, discoveryItem, NutanixHost.COLUMN_UUID, uuid);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }
}
