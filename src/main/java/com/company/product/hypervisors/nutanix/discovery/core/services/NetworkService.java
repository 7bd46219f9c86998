package com.company.product.hypervisors.nutanix.discovery.core.services;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads and removes the stored Nutanix networks. Each public method wraps any failure in a
 * NutanixDiscoveryServiceException.
 */
@Service("NutanixNetworkService")
public class NetworkService {

    @Autowired
    private GenericResolver gr;

    /**
     * The networks of the discovery item, by name.
     */
    public List<Network> getByDiscoveryItem(NutanixDiscoveryItem discoveryItem) throws NutanixDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(Network.class, Restriction.NAME_ASC_CI, Network.COLUMN_DISCOVERY_ITEM, discoveryItem);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * The networks of the discovery item with the uuid; normally none or one.
     */
    public List<Network> getByUuid(NutanixDiscoveryItem discoveryItem, String uuid) throws NutanixDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(Network.class, null, Network.COLUMN_DISCOVERY_ITEM, discoveryItem, Network.COLUMN_UUID, uuid);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    public void removeByDiscoveryItem(NutanixDiscoveryItem discoveryItem) throws NutanixDiscoveryServiceException {
        try {
            gr.removeByAttribute(Network.class, null, Network.COLUMN_DISCOVERY_ITEM, discoveryItem);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }
}
