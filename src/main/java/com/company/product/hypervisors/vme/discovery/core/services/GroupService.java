/*
 * Stores the groups reported by a VME discovery item and replaces the set of clouds linked to each
 * group. discover keys a group by the discovery item id and the dto's numeric id as a string,
 * while linkClouds looks the group up with String.valueOf of the id it is given. linkClouds
 * therefore finds a group only after discover has saved it in an earlier call.
 */
package com.company.product.hypervisors.vme.discovery.core.services;

import com.company.product.hypervisors.vme.discovery.core.dao.VmeDiscoveryDao;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCloud;
import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;
import com.company.product.hypervisors.vme.discovery.core.model.VmeGroup;
import com.company.product.libs.vme.model.GroupDto;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;

import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("VmeGroupService")
public class GroupService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private VmeDiscoveryDao dao;

    @Transactional(rollbackFor = {Throwable.class})
    public VmeGroup discover(VmeDiscoveryItem di, GroupDto dto, DateTime timestamp) {

        di = gr.reattach(di);

        // Groups are always keyed by their numeric id, never by a uuid.
        String uuid = String.valueOf(dto.getId());

        VmeGroup entity = dao.findGroup(di.getId(), uuid);
        if (entity == null) {
            entity = new VmeGroup()
                .setDiscoveryItem(di)
                .setUuid(uuid)
                .setAdded(timestamp);
        }

        // A nameless group gets a generated name, e.g. id 7 becomes "group-7".
        entity.setName(dto.getName() != null ? dto.getName() : ("group-" + dto.getId()))
            .setCode(dto.getCode())
            .setLocation(dto.getLocation())
            .setUpdated(timestamp);

        entity.setCondition(Hierarchical.CONDITION.NORMAL);

        return gr.save(entity);
    }

    @Transactional(rollbackFor = {Throwable.class})
    public void linkClouds(VmeDiscoveryItem di, Long groupMorpheusId, Set<VmeCloud> clouds) {

        di = gr.reattach(di);
        VmeGroup entity = dao.findGroup(di.getId(), String.valueOf(groupMorpheusId));
        // An unknown group is skipped silently, with no link change and no error.
        if (entity == null) {
            return;
        }

        Set<VmeCloud> reattached = new HashSet<>();
        for (VmeCloud cloud : clouds) {
            reattached.add(gr.reattach(cloud));
        }

        // Clearing before adding makes the given set the complete membership, so an empty set
        // unlinks every cloud.
        entity.getClouds().clear();
        entity.getClouds().addAll(reattached);
        gr.save(entity);
    }

}
