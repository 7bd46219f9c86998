/*
 * Emulates a refresh of an S3-compatible discovery item without a real endpoint. It marks the item
 * UPDATING, reattaches it through the resolver, ensures one region and two buckets exist under it,
 * and finally sets its state to OK. Regions and buckets are found by UUIDs built from ids, so
 * repeated refreshes update the same records rather than adding new ones.
 */
package com.company.product.emulation.plugin.s3compatible.discovery;

import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleDiscoveryItemServiceException;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleRegion;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleStateInfo;
import com.company.product.hypervisors.s3compatible.discovery.core.services.S3CompatibleDiscoveryItemService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class  S3CompatibleDiscoveryEmulator {

    /**
     * Handles the status and state transitions at the start and end of a refresh.
     */
    @Autowired
    private S3CompatibleDiscoveryItemService s3CompatibleDiscoveryItemService;
    /**
     * Used for reattaching, lookups by uuid and saves; its returned instances replace the local
     * ones.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Mocks refreshing of the S3CompatibleDiscovery Item
     *
     * @param di The S3CompatibleDiscoveryItem
     * @return Mocked refreshed S3CompatibleDiscoveryItem
     */
    public S3CompatibleDiscoveryItem emulateRefresh(S3CompatibleDiscoveryItem di) {
        // Set S3CompatibleDiscoveryItem status
        try {
            // Status is set before any region or bucket is written, so the item shows UPDATING
            // throughout the emulated refresh.
            s3CompatibleDiscoveryItemService.setStatus(di, S3CompatibleStateInfo.STATUS.UPDATING);

            // The reattached instance replaces di, so the region links to it and the final state
            // is set on it.
            di = gr.reattach(di);

            S3CompatibleRegion region = findOrCreateRegion(di);

            // Fixed suffixes mean each region gets buckets named with 01 and 02 on every refresh.
            findOrCreateBucket(region, "01");
            findOrCreateBucket(region, "02");

            return s3CompatibleDiscoveryItemService.setState(di, Stateful.STATE.OK, false);
        } catch (S3CompatibleDiscoveryItemServiceException e) {
            // The checked service exception is wrapped so callers need not declare it.
            throw new RuntimeException(e);
        }
    }


    private S3CompatibleRegion findOrCreateRegion(S3CompatibleDiscoveryItem di) {
        // The id is zero-padded to 32 digits, e.g. id 42 gives "emu-s3c-region-" followed by 30
        // zeros and "42".
        String uuid = "emu-s3c-region-" + String.format("%032d", di.getId());
        DateTime now = DatetimeUtils.getCurrentDatetime();
        S3CompatibleRegion region = gr.getSingleByAttribute(S3CompatibleRegion.class, Restriction.NAME_ASC_CI, new Object[]{"uuid", uuid});
        // An existing region keeps its added time; only updated and condition change.
        if (region != null) {
            region.setUpdated(now);
            region.setCondition(Hierarchical.CONDITION.NORMAL);

            region = gr.save(region);
        } else {
            // A new region gets the same instant for added and updated.
            region = new S3CompatibleRegion()
                    .setDiscoveryItem(di)
                    .setName("emu-region")
                    .setUuid(uuid)
                    .setAdded(now)
                    .setUpdated(now);
            region.setCondition(Hierarchical.CONDITION.NORMAL);
            region = gr.save(region);
        }
        return region;
    }

    private S3CompatibleBucket findOrCreateBucket(S3CompatibleRegion region, String suffix) {
        // Region id 7 and suffix "01" give "emu-s3c-bucket-7-01", which is also used as the bucket
        // name.
        String uuid = "emu-s3c-bucket-" + region.getId() + "-" + suffix;
        DateTime now = DatetimeUtils.getCurrentDatetime();
        S3CompatibleBucket bucket = gr.getSingleByAttribute(S3CompatibleBucket.class, Restriction.NAME_ASC_CI, new Object[]{"uuid", uuid});
        if (bucket != null) {
            bucket.setUpdated(now);
            bucket.setCondition(Hierarchical.CONDITION.NORMAL);

            bucket = gr.save(bucket);
        } else {
            bucket = new S3CompatibleBucket()
                    .setRegion(region)
                    .setName("emu-s3c-bucket-" + region.getId() + "-" + suffix)
                    .setUuid(uuid)
                    .setSupportObjectLock(false)
                    .setAdded(now)
                    .setUpdated(now);
            bucket.setCondition(Hierarchical.CONDITION.NORMAL);
            bucket = gr.save(bucket);
        }
        return bucket;
    }
}
