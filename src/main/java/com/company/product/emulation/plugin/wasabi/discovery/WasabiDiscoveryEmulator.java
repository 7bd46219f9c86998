/*
 * Emulates a discovery refresh for a Wasabi discovery item: it marks the item as updating, makes
 * sure one fixed region and two buckets under it exist in storage, then sets the item's state to
 * OK. Each helper looks up its entity by uuid. If found, the helper refreshes the entity's updated
 * time and condition; otherwise it builds and saves a new one, so repeated refreshes update the
 * same rows instead of adding more. The region must be saved before the buckets, because each
 * bucket uuid embeds the region's id.
 */
package com.company.product.emulation.plugin.wasabi.discovery;

import com.company.product.hypervisors.wasabi.discovery.core.exception.WasabiDiscoveryItemServiceException;
import com.company.product.hypervisors.wasabi.discovery.core.model.StateInfo;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiRegion;
import com.company.product.hypervisors.wasabi.discovery.core.services.WasabiDiscoveryItemService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WasabiDiscoveryEmulator {

    @Autowired
    private WasabiDiscoveryItemService wasabiDiscoveryItemService;

    @Autowired
    private GenericResolver gr;

    //****************************************************************************//
    //                                Methods
    //****************************************************************************//
    public WasabiDiscoveryItem emulateRefresh(WasabiDiscoveryItem di) {
        try {
            // The status is set on the item as passed in, before it is reattached; the final state
            // change below is made on the reattached copy returned by gr.
            wasabiDiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);
            WasabiDiscoveryItem attached = gr.reattach(di);

            WasabiRegion region = findOrCreateRegion(attached);
            findOrCreateBucket(region, "01");
            findOrCreateBucket(region, "02");

            return wasabiDiscoveryItemService.setState(attached, Stateful.STATE.OK, false);
        } catch (WasabiDiscoveryItemServiceException e) {
            // should never happen
            throw new RuntimeException(e);
        }
    }

    private WasabiRegion findOrCreateRegion(WasabiDiscoveryItem di) {
        // The region lookup matches both the owning discovery item and the uuid, so each discovery
        // item gets its own region row with this uuid.
        String uuid = "us-east-1";
        DateTime now = DatetimeUtils.getCurrentDatetime();
        WasabiRegion existing =
                gr.getSingleByAttribute(
                        WasabiRegion.class,
                        Restriction.NAME_ASC_CI,
                        new Object[] {
                                "discoveryItem",
                                di,
                                "uuid",
                                uuid
                        }
                );
        // An existing region keeps its added time; only updated and condition change, and the
        // condition is set to NORMAL whatever it was before.
        if (existing != null) {
            existing.setUpdated(now);
            existing.setCondition(Hierarchical.CONDITION.NORMAL);
            return gr.save(existing);
        }
        WasabiRegion region =
                new WasabiRegion()
                        .setDiscoveryItem(di)
                        .setName(uuid)
                        .setUuid(uuid)
                        .setAdded(now)
                        .setUpdated(now);
        region.setCondition(Hierarchical.CONDITION.NORMAL);
        return gr.save(region);
    }

    private WasabiBucket findOrCreateBucket(WasabiRegion region, String suffix) {
        // Example: a region with id 7 and suffix "01" gives "emu-wasabi-bucket-7-01"; because the
        // region id is part of the uuid, the lookup below can match on uuid alone.
        String uuid = "emu-wasabi-bucket-" + region.getId() + "-" + suffix;
        DateTime now = DatetimeUtils.getCurrentDatetime();
        WasabiBucket existing =
                gr.getSingleByAttribute(
                        WasabiBucket.class,
                        Restriction.NAME_ASC_CI,
                        new Object[] {
                                "uuid",
                                uuid
                        }
                );
        if (existing != null) {
            existing.setUpdated(now);
            existing.setCondition(Hierarchical.CONDITION.NORMAL);
            return gr.save(existing);
        }
        // A new bucket uses the same string for name and uuid, and is created without object lock
        // support.
        WasabiBucket bucket =
                new WasabiBucket()
                        .setRegion(region)
                        .setName("emu-wasabi-bucket-" + region.getId() + "-" + suffix)
                        .setUuid(uuid)
                        .setSupportObjectLock(false)
                        .setAdded(now)
                        .setUpdated(now);
        bucket.setCondition(Hierarchical.CONDITION.NORMAL);
        return gr.save(bucket);
    }
}
