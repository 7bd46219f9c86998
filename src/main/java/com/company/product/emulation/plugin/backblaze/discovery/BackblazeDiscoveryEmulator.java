package com.company.product.emulation.plugin.backblaze.discovery;

import com.company.product.hypervisors.backblaze.discovery.core.exception.BackblazeDiscoveryItemServiceException;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeStateInfo;
import com.company.product.hypervisors.backblaze.discovery.core.services.BackblazeDiscoveryItemService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BackblazeDiscoveryEmulator {

    @Autowired
    private BackblazeDiscoveryItemService backblazeDiscoveryItemService;

    @Autowired
    private GenericResolver gr;

    /**
     * Emulates a refresh for the Backblaze provider: sets {@code UPDATING}, then ensures two
     * {@link BackblazeBucket}s exist under the discovery item, and finally persists {@code STATE.OK}.
     *
     * @param backblazeDiscoveryItem
     * @return refreshed item
     * @throws RuntimeException wrapping any BackblazeDiscoveryItemServiceException
     */
    public BackblazeDiscoveryItem emulateRefresh(BackblazeDiscoveryItem backblazeDiscoveryItem)
    {
        BackblazeDiscoveryItem item = null;
        try
        {
            // The status is written on the caller's instance before reattaching. All later steps
            // use the instance that reattach returns.
            backblazeDiscoveryItemService.setStatus(backblazeDiscoveryItem, BackblazeStateInfo.STATUS.UPDATING);
            item = gr.reattach(backblazeDiscoveryItem);

            // The fixed suffixes keep exactly two buckets per item across repeated refreshes.
            createBucketOnce(item, "01");
            createBucketOnce(item, "02");

            // This is reached only if both buckets were saved. On an exception the item keeps
            // UPDATING and the checked exception is rethrown unchecked.
            return backblazeDiscoveryItemService.setState(item, Stateful.STATE.OK, false);
        }
        catch (BackblazeDiscoveryItemServiceException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Idempotent helper to create a single {@link BackblazeBucket} attached to {@code item}.
     * If a bucket with the same generated UUID already exists it is updated and reused.
     *
     * @param item
     * @param suffix
     * @return persisted bucket
     */
    private BackblazeBucket createBucketOnce(BackblazeDiscoveryItem item, String suffix)
    {
        // This key is deterministic: item 42 with suffix "01" gives "emu-b2-bucket-42-01", so a
        // later refresh finds the bucket instead of adding a duplicate.
        String uuid = "emu-b2-bucket-" + item.getId() + "-" + suffix;
        DateTime now = DatetimeUtils.getCurrentDatetime();

        BackblazeBucket b = gr.getSingleByAttribute(BackblazeBucket.class, Restriction.NAME_ASC_CI, "uuid", uuid);
        if (b != null)
        {
            b.setUpdated(now);
            // A reused bucket is reset to NORMAL on every refresh, and its other fields are kept.
            b.setCondition(Hierarchical.CONDITION.NORMAL);
            return gr.save(b);
        }

        b = new BackblazeBucket()
                    .setDiscoveryItem(item)
                    .setName("emu-b2-bucket-" + item.getId() + "-" + suffix)
                    .setUuid(uuid)
                    .setSupportObjectLock(false)
                    .setAdded(now)
                    .setUpdated(now);
        b.setCondition(Hierarchical.CONDITION.NORMAL);

        return gr.save(b);
    }
}
