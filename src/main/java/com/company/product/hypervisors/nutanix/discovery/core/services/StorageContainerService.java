package com.company.product.hypervisors.nutanix.discovery.core.services;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.services.core.dao.GenericResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads and removes the stored Nutanix storage containers. Each public method wraps any failure
 * in a NutanixDiscoveryServiceException.
 */
@Service("NutanixStorageContainerService")
public class StorageContainerService {

    @Autowired
    private GenericResolver gr;

    public List<StorageContainer> getByCluster(NutanixCluster cluster) throws NutanixDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(StorageContainer.class, null, StorageContainer.COLUMN_CLUSTER, cluster);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * The storage containers of the cluster with the uuid; normally none or one.
     */
    public List<StorageContainer> getByUuid(NutanixCluster cluster, String uuid) throws NutanixDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(StorageContainer.class, null, StorageContainer.COLUMN_CLUSTER, cluster, StorageContainer.COLUMN_UUID, uuid);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Removes the storage containers of the clusters; called with at least one cluster.
     */
    public void removeByCluster(List<NutanixCluster> clusters) throws NutanixDiscoveryServiceException {
        try {
            gr.removeByAttribute(StorageContainer.class, null, StorageContainer.COLUMN_CLUSTER, clusters);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }
}
