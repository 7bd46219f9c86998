/*
 * Creates or refreshes a stored datastore under a cluster from one DataStoreDto and sets which
 * hosts it is linked to. discover reattaches the cluster and each host, finds the storage by
 * cluster id and uuid, copies its fields through apply, replaces the host links, and saves between
 * a start and an end alerter log entry.
 */
package com.company.product.hypervisors.vme.discovery.core.services;

import com.company.product.hypervisors.vme.discovery.core.dao.VmeDiscoveryDao;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCluster;
import com.company.product.hypervisors.vme.discovery.core.model.VmeHost;
import com.company.product.hypervisors.vme.discovery.core.model.VmeStorage;
import com.company.product.libs.vme.model.DataStoreDto;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("VmeStorageService")
public class StorageService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private VmeDiscoveryDao dao;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Transactional(rollbackFor = {Throwable.class})
    public VmeStorage discover(VmeCluster cluster, Set<VmeHost> hosts, DataStoreDto dto, DateTime timestamp) {

        cluster = gr.reattach(cluster);

        // The datastore's unique id is the key when present, otherwise its numeric id as a string.
        String uuid = dto.getUniqueId() != null ? dto.getUniqueId() : String.valueOf(dto.getId());

        VmeStorage entity = dao.findStorage(cluster.getId(), uuid);
        // Only a new storage receives its cluster, uuid and added time; these are not updated
        // later.
        if (entity == null) {
            entity = new VmeStorage()
                .setCluster(cluster)
                .setUuid(uuid)
                .setAdded(timestamp);
        }

        apply(entity, dto, timestamp);

        Set<VmeHost> reattached = new HashSet<>();
        for (VmeHost host : hosts) {
            reattached.add(gr.reattach(host));
        }

        // Replacing the whole host set means hosts absent from the given set lose their link to
        // this storage.
        entity.getHosts().clear();
        entity.getHosts().addAll(reattached);

        alerter.l7info(
            Options.prefixedBy(cluster),
            "vme.services.storage.start", entity.getName(), dto.toString()
        );

        // The end log and the caller use the instance returned by save.
        entity = gr.save(entity);

        alerter.l7info(
            Options.prefixedBy(cluster),
            "vme.services.storage.end", entity.getName(), entity.toString()
        );

        return entity;
    }

    private VmeStorage apply(VmeStorage entity, DataStoreDto dto, DateTime timestamp) {

        // A nameless datastore with id 9 is named "datastore-9"; capacity and free space are
        // stored as reported, without unit conversion.
        entity.setName(dto.getName() != null ? dto.getName() : ("datastore-" + dto.getId()))
            .setType(dto.getType())
            .setCapacity(dto.getStorageSize())
            .setFreeSpace(dto.getFreeSpace())
            .setOnline(dto.getOnline())
            .setActive(null == dto.getActive() || dto.getActive())
            .setUpdated(timestamp);

        entity.setCondition(Hierarchical.CONDITION.NORMAL);

        return entity;
    }

}
