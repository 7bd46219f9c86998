package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DatastoreClusterServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.vmware.vim25.mo.StoragePod;

import java.util.ArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the datastore clusters (storage pods) that discovery finds. A datastore cluster's uuid is
 * its MOR id.
 */
@Service("VmwareDatastoreClusterService")
public class DatastoreClusterService {

    @Autowired
    private GenericResolver gr;

    /**
     * Creates or updates the datastore cluster, found by its MOR id in the datacenter of the
     * context, and stamps it with the time of the refresh.
     */
    @Transactional
    public DatastoreCluster store(DiscoveryContext context, StoragePod storagePod) throws DatastoreClusterServiceException {
        try {
            Datacenter datacenter = gr.reattach(context.getDatacenter());
            String morId = storagePod.getMOR().getValue();
            DatastoreCluster datastoreCluster = gr.getSingleByAttribute(DatastoreCluster.class, null,
                    "datacenter", datacenter, "morId", morId);
            if (datastoreCluster == null) {
                datastoreCluster = new DatastoreCluster()
                        .setMorId(morId)
                        .setDatacenter(datacenter)
                        .setAdded(context.getTimestamp());
            }
            datastoreCluster.setUuid(morId)
                    .setName(storagePod.getName())
                    .setUpdated(context.getTimestamp());
            datastoreCluster.setCondition(Hierarchical.CONDITION.NORMAL);
            return gr.save(datastoreCluster);
        } catch (Throwable t) {
            throw new DatastoreClusterServiceException(t);
        }
    }

    /**
     * Removes the datastore cluster; its datastores stay, outside any cluster.
     */
    @Transactional
    public void remove(DatastoreCluster datastoreCluster) throws DatastoreClusterServiceException {
        try {
            DatastoreCluster local = gr.reattach(datastoreCluster);
            if (local == null) {
                return;
            }
            for (Datastore datastore : gr.getMultipleByAttribute(Datastore.class, null, "datastoreCluster", local)) {
                datastore.setDatastoreCluster(null);
                gr.save(datastore);
            }
            gr.remove(local);
        } catch (Throwable t) {
            throw new DatastoreClusterServiceException(t);
        }
    }

    @Transactional
    public void removeAllByDatacenter(Datacenter datacenter) throws DatastoreClusterServiceException {
        try {
            for (DatastoreCluster datastoreCluster : new ArrayList<>(
                    gr.getMultipleByAttribute(DatastoreCluster.class, null, "datacenter", datacenter))) {
                remove(datastoreCluster);
            }
        } catch (DatastoreClusterServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new DatastoreClusterServiceException(t);
        }
    }
}
