/*
 * Holds one discovery snapshot of regions, buckets and unlocated bucket names, built through
 * chained setters, and flattens it with toMap into a set of ids per object type.
 */
package com.company.product.hypervisors.quobject.discovery.core.util;

import com.company.product.hypervisors.quobject.constants.QuObjectConstants;
import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectBucket;
import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectRegion;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Object that contains discovery context: {@link QuObjectRegion},
 * {@link QuObjectBucket} and names of unlocated buckets
 */

@Setter
@Getter
@Accessors(chain = true)
public class QuObjectDiscoveryContext {

    private List<QuObjectRegion> regions;
    private List<QuObjectBucket> buckets;
    /**
     * Names only, with no ids, so toMap never includes these.
     */
    private List<String> unlocatedBuckets;

    /**
     *
     * @return Map with {@link QuObjectBucket QuObjectBucket's ids} and
     *         {@link QuObjectRegion QuObjectRegion's ids}
     */
    public Map<HasTypeId, Set<Long>> toMap() {
        // Insertion order puts the bucket entry before the region entry when both lists are set.
        final Map<HasTypeId, Set<Long>> map = new LinkedHashMap<>(10);
        if (buckets != null) {
            // Collecting into a set drops repeated ids, so buckets with ids 1, 1 and 2 give {1,
            // 2}.
            map.put(QuObjectConstants.TYPE.QUOBJECT_BUCKET,
                    buckets.stream().map(Identifiable::getId).collect(Collectors.toSet()));
        }
        if (regions != null) {
            map.put(QuObjectConstants.TYPE.QUOBJECT_REGION,
                    regions.stream().map(Identifiable::getId).collect(Collectors.toSet()));
        }
        // A null list leaves out its key instead of mapping it to an empty set, so both lists null
        // gives an empty map.
        return map;
    }

}
