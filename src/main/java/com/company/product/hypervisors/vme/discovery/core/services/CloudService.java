/*
 * Creates or refreshes the stored cloud record for one zone reported by a VME discovery item,
 * lists the clouds of an item, and updates a cloud's instance sync marker. discover keys a cloud
 * by its discovery item id plus a uuid taken from the zone, so repeated runs update the same
 * record rather than adding new ones, and it logs through the discovery alerter before and after
 * the save. Both write methods run in a transaction that rolls back on any Throwable, checked
 * exceptions included.
 */
package com.company.product.hypervisors.vme.discovery.core.services;

import com.company.product.hypervisors.vme.discovery.core.dao.VmeDiscoveryDao;
import com.company.product.hypervisors.vme.discovery.core.exception.VmeDiscoveryServiceException;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCloud;
import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;
import com.company.product.libs.vme.model.ZoneDto;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("VmeCloudService")
public class CloudService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private VmeDiscoveryDao dao;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Transactional(rollbackFor = {Throwable.class})
    public VmeCloud discover(VmeDiscoveryItem di, ZoneDto zone, DateTime timestamp) {

        // The instance returned by reattach replaces the argument, and its id is used for the
        // lookup below.
        di = gr.reattach(di);

        // The zone uuid wins and the numeric id is the fallback, so a zone with no uuid and id 42
        // is keyed "42"; VmeUniquenessDetector builds its uuid list by the same rule, so its
        // lookup finds the clouds saved here.
        String uuid = zone.getUuid() != null ? zone.getUuid() : String.valueOf(zone.getId());

        VmeCloud cloud = dao.findCloud(di.getId(), uuid);
        // Only a new cloud gets its discovery item, uuid and added time; an existing one keeps its
        // first added time while the fields below are overwritten on every run.
        if (cloud == null) {
            cloud = new VmeCloud()
                .setDiscoveryItem(di)
                .setUuid(uuid)
                .setAdded(timestamp);
        }

        // A missing enabled flag counts as enabled, so only an explicit false disables the cloud.
        cloud.setName(zone.getName())
            .setZoneId(zone.getId())
            .setCode(zone.getCode())
            .setStatus(zone.getStatus())
            .setEnabled(null == zone.getEnabled() || zone.getEnabled())
            .setUpdated(timestamp);

        cloud.setCondition(Hierarchical.CONDITION.NORMAL);

        //
        // log
        //

        alerter.l7info(
            Options.prefixedBy(di),
            "vme.services.cloud.start",
            cloud.getName(), zone.toString()
        );

        // The instance returned by save replaces the local one, so the end log and the caller both
        // see the saved cloud.
        cloud = gr.save(cloud);

        //
        // log
        //

        alerter.l7info(
            Options.prefixedBy(di),
            "vme.services.cloud.end",
            cloud.getName(), cloud.toString()
        );

        return cloud;
    }

    /** Updates sync mark for cloud instances */
    @Transactional(rollbackFor = {Throwable.class})
    public void updateInstanceSyncMark(VmeCloud cloud, String mark, Long guestCount) {
        cloud = this.gr.reattach(cloud);
        cloud.setInstanceSyncMark(mark);
        // The guest count is stored only together with a mark; passing a null mark clears both
        // values.
        cloud.setInstanceSyncGuestCount(mark != null ? guestCount : null);
        this.gr.save(cloud);
    }

    /** Returns clouds by given discovery item */
    @Transactional(readOnly = true)
    public List<VmeCloud> getByDiscoveryItem(VmeDiscoveryItem di) throws VmeDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(
                VmeCloud.class,
                Restriction.NAME_ASC_CI,
                new Object[]{"discoveryItem", di}
            );
        } catch (Throwable t) {
            // Any failure from the lookup, checked or unchecked, reaches the caller wrapped in
            // VmeDiscoveryServiceException.
            throw new VmeDiscoveryServiceException(t);
        }
    }

}
