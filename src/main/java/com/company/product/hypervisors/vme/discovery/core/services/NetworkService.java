/*
 * Creates or refreshes a stored network under a cloud from one NetworkDto and sets exactly which
 * hosts it is linked to. discover reattaches the cloud and each given host, finds the network by
 * cloud id and the dto's numeric id, copies name, type, CIDR and status through apply, and then
 * replaces the host links before saving.
 */
package com.company.product.hypervisors.vme.discovery.core.services;

import com.company.product.hypervisors.vme.discovery.core.dao.VmeDiscoveryDao;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCloud;
import com.company.product.hypervisors.vme.discovery.core.model.VmeHost;
import com.company.product.hypervisors.vme.discovery.core.model.VmeNetwork;
import com.company.product.libs.vme.model.NetworkDto;
import com.company.product.libs.vme.model.NetworkTypeDto;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;

import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("VmeNetworkService")
public class NetworkService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private VmeDiscoveryDao dao;

    @Transactional(rollbackFor = {Throwable.class})
    public VmeNetwork discover(VmeCloud cloud, Set<VmeHost> hosts, NetworkDto dto, DateTime timestamp) {

        cloud = gr.reattach(cloud);

        // Networks are keyed only by their numeric id; the dto has no uuid used here.
        String uuid = String.valueOf(dto.getId());

        VmeNetwork entity = dao.findNetwork(cloud.getId(), uuid);
        if (entity == null) {
            entity = new VmeNetwork()
                .setCloud(cloud)
                .setUuid(uuid)
                .setAdded(timestamp);
        }

        // apply writes the descriptive fields for both new and existing networks; a nameless
        // network with id 3 becomes "network-3".
        apply(entity, dto, timestamp);

        Set<VmeHost> reattached = new HashSet<>();
        for (VmeHost host : hosts) {
            reattached.add(gr.reattach(host));
        }

        // The host set is replaced, not merged, so a host missing from this run is unlinked and an
        // empty set removes all links.
        entity.getHosts().clear();
        entity.getHosts().addAll(reattached);

        return gr.save(entity);
    }

    private VmeNetwork apply(VmeNetwork entity, NetworkDto dto, DateTime timestamp) {

        entity.setName(dto.getName() != null ? dto.getName() : ("network-" + dto.getId()))
            .setType(typeName(dto.getType()))
            .setCidr(dto.getCidr())
            .setStatus(dto.getStatus())
            .setUpdated(timestamp);

        entity.setCondition(Hierarchical.CONDITION.NORMAL);

        return entity;
    }

    /**
     * Prefers the type name, falls back to its code, and yields null when no type is reported.
     */
    private static String typeName(NetworkTypeDto type) {
        if (type == null) {
            return null;
        }
        return type.getName() != null ? type.getName() : type.getCode();
    }

}
