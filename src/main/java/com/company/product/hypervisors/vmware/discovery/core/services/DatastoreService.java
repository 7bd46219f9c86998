package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DatastoreServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.vmware.vim25.DatastoreSummary;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the datastores that discovery finds and looks them up. A datastore's uuid is its MOR id.
 */
@Service("VmwareDatastoreService")
public class DatastoreService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Creates or updates the datastore, found by its MOR id in the datacenter of the context, with
     * its url, type and space, and stamps it with the time of the refresh. An unreachable datastore
     * is stored as inaccessible.
     *
     * @param datastoreCluster the datastore cluster holding it; null when none does
     * @return the datastore; null when it reports no summary
     */
    @Transactional
    public Datastore store(DiscoveryContext context, DatastoreCluster datastoreCluster, com.vmware.vim25.mo.Datastore vmwareDatastore)
            throws DatastoreServiceException {
        try {
            DatastoreSummary summary = vmwareDatastore.getSummary();
            if (summary == null) {
                alerter.l7warn("vmware.services.discovery.datastore.no.summary", vmwareDatastore.getName());
                return null;
            }
            Datacenter datacenter = gr.reattach(context.getDatacenter());
            String morId = vmwareDatastore.getMOR().getValue();
            Datastore datastore = gr.getSingleByAttribute(Datastore.class, null, "datacenter", datacenter, "morId", morId);
            if (datastore == null) {
                datastore = new Datastore()
                        .setMorId(morId)
                        .setDatacenter(datacenter)
                        .setAdded(context.getTimestamp());
            }
            datastore.setUuid(morId)
                    .setName(summary.getName() != null ? summary.getName() : vmwareDatastore.getName())
                    .setUrl(summary.getUrl())
                    .setType(summary.getType())
                    .setCapacity(summary.getCapacity() == null ? 0L : summary.getCapacity())
                    .setFreeSpace(summary.getFreeSpace() == null ? 0L : summary.getFreeSpace())
                    .setDatastoreCluster(datastoreCluster == null ? null : gr.reattach(datastoreCluster))
                    .setUpdated(context.getTimestamp());
            datastore.setCondition(Boolean.FALSE.equals(summary.isAccessible())
                    ? Hierarchical.CONDITION.INACCESSIBLE : Hierarchical.CONDITION.NORMAL);
            return gr.save(datastore);
        } catch (Throwable t) {
            throw new DatastoreServiceException(t);
        }
    }

    /**
     * The datastore of the datacenter with the name; null when it has none.
     */
    @Transactional(readOnly = true)
    public Datastore getByNameAndDatacenter(String name, Datacenter datacenter) throws DatastoreServiceException {
        try {
            return gr.getSingleByAttribute(Datastore.class, Restriction.asc("id"), "name", name, "datacenter", datacenter);
        } catch (Throwable t) {
            throw new DatastoreServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<Datastore> getByDatastoreCluster(DatastoreCluster datastoreCluster) throws DatastoreServiceException {
        try {
            return gr.getMultipleByAttribute(Datastore.class, Restriction.NAME_ASC_CI, "datastoreCluster", datastoreCluster);
        } catch (Throwable t) {
            throw new DatastoreServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<Datastore> getByDatacenter(Datacenter datacenter) throws DatastoreServiceException {
        try {
            return gr.getMultipleByAttribute(Datastore.class, Restriction.NAME_ASC_CI, "datacenter", datacenter);
        } catch (Throwable t) {
            throw new DatastoreServiceException(t);
        }
    }

    /**
     * Removes the datastore after unlinking it from the hosts that use it.
     */
    @Transactional
    public void remove(Datastore datastore) throws DatastoreServiceException {
        try {
            Datastore local = gr.reattach(datastore);
            if (local == null) {
                return;
            }
            for (EsxHost host : gr.getMultipleByAttribute(EsxHost.class, null, "datacenter", local.getDatacenter())) {
                if (host.getDatastores().removeIf(ds -> ds.getId().equals(local.getId()))) {
                    gr.save(host);
                }
            }
            gr.remove(local);
        } catch (Throwable t) {
            throw new DatastoreServiceException(t);
        }
    }

    @Transactional
    public void removeAllByDatacenter(Datacenter datacenter) throws DatastoreServiceException {
        try {
            for (Datastore datastore : new ArrayList<>(getByDatacenter(datacenter))) {
                remove(datastore);
            }
        } catch (DatastoreServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new DatastoreServiceException(t);
        }
    }
}
